/*
 * Reading state for one book; readState defaults to 1 (text, 0 is comic) and pay 1 means purchase
 * is needed.
 */
package com.welsanex.book.bean

class ReadBook {
    var bookId: Int=0
    var chapterId: Int=0
    var isMenuShow: Boolean=false
    var pageIndex: Int=0
    var chapterIndex: Int=0
    var readState: Int = 1//0:漫画  1:文字
    var fav: Int=0
    var pic: String=""
    var name: String=""
    var pay: Int=0// 0 不需要购买， 1 需要购买

    var isBuy: Boolean = false
    var chapter: Chapter? = null
}
