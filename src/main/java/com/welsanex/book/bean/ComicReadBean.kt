/*
 * Holds one comic reading position: the four constructor arguments are copied into mutable
 * properties, pageIndex being the current page.
 */
package com.welsanex.book.bean

class ComicReadBean(chapterId:Int,chapterName:String,pageIndex:Int,chapterNum:Int) {
    var chapterId = 0
    var chapterName = ""
    var pageIndex = 0//当前页数
    var chapterNum = 0 //章节总数
    init {
        this.chapterId = chapterId
        this.chapterName = chapterName
        this.pageIndex = pageIndex
        this.chapterNum = chapterNum
    }
}
