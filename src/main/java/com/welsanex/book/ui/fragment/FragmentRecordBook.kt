package com.welsanex.book.ui.fragment

import android.content.Intent
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.read.BookReadActivity

/**
 * Novel reading history (page 1 of FragmentReadRecord): the comic page with the novel request,
 * handler key and reader.
 */
class FragmentRecordBook : FragmentRecordCartoon() {
    override val recordType = "book"

    override fun addHandler(): String {
        return "record_book"
    }

    override fun loadRecord(callBack: ResponseCallBack<BaseBean<Book>>) {
        RClient.getImpl(requireActivity(), false).selectStoryRecord(LinkedHashMap(), callBack)
    }

    /** The reader takes id, name, pic, chapterId and chapter_page from the Book. */
    override fun openRecord(book: Book) {
        val intent = Intent(activity, BookReadActivity::class.java)
        intent.putExtra("book", book)
        startActivity(intent)
    }
}
