/*
 * Holds a book record under a Long id that Gson fills from differently keyed JSON through
 * alternate names and that Java serialization can carry; apart from toString it has no behaviour.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BookBean : Serializable {
        var id: Long = 0
        @SerializedName(value = "name", alternate = ["book_name", "comic_name"])
        var name = ""
        var author = ""
        var protagonist = ""
        var classify = ""
        var describe = ""
        var book_state = ""

        /**
         * Accepts any of four keys, so payloads with differing naming still fill it.
         */
        @SerializedName(value = "book_img", alternate = ["pic", "book_pic", "comic_pic"])
        var book_img = ""
        var book_type = ""
        var book_read_type:Int = 0
        @SerializedName(value = "new_chapter", alternate = ["chapter_name"])
        var new_chapter = ""
        var newest_time = ""
        /**
         * Filled from chapter_index or read_xid; if both appear, Gson keeps the last one.
         */
        @SerializedName(value = "chapter_index", alternate = ["read_xid"])
        var chapter_index: Int = 0
        @SerializedName(value = "chapter_page_index", alternate = ["read_page"])
        var chapter_page_index = 0
        var cacheId:Int = 0
        var cache_num:Int = 0
        var page_index = 0

        /**
         * Prints every field except cacheId.
         */
        override fun toString(): String {
                return "BookBean(id=$id, name='$name', author='$author', protagonist='$protagonist', classify='$classify', describe='$describe', book_state='$book_state', book_img='$book_img', book_type='$book_type', book_read_type=$book_read_type, new_chapter='$new_chapter', newest_time='$newest_time', chapter_index=$chapter_index, chapter_page_index=$chapter_page_index, cache_num=$cache_num, page_index=$page_index)"
        }


}
