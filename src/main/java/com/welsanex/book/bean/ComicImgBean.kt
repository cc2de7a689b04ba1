/*
 * Holds a comic image's constructor-given width and height plus an empty url.
 */
package com.welsanex.book.bean

class ComicImgBean(width:Int,height:Int){
    var width:Int = 0
    var height:Int = 0
    var url:String = ""

    init {
        this.width = width
        this.height = height
    }
}
