/*
 * Groups a list of Book records under an id, template number and name; Gson accepts book_* or
 * comic_* keys, and the secondary constructors preset either the list or tplid and name.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName

class BookType {

    var id: Int = 0
    var tplid: Int = 0
    var name = ""
    @SerializedName(value = "book_num", alternate = ["comic_num"])
    var bookNum: Int = 0

    @SerializedName(value = "book_pic", alternate = ["comic_pic"])
    var bookPic: List<String>? = null
    @SerializedName(value = "book", alternate = ["comic"])
    var books: List<Book>? = null

    constructor() {}

    constructor(books: List<Book>?) {
        this.books = books
    }

    constructor(tplid: Int, name: String) {

        this.tplid = tplid
        this.name = name
    }


    /**
     * Labels tplid as id and omits the id field itself.
     */
    override fun toString(): String {
        return "BookType(id=$tplid, name='$name', bookNum=$bookNum, bookPic=$bookPic, books=$books)"
    }
}
