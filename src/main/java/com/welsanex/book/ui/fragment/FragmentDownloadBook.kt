package com.welsanex.book.ui.fragment

import android.content.Intent
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookBean
import com.welsanex.book.read.BookReadActivity

/**
 * Novels cached for offline reading (page 1 of DownloadActivity, cache_type 1); the reader opens
 * at the first cached chapter.
 */
class FragmentDownloadBook : FragmentDownloadComic() {
    override val pageIndex = 1
    override val cacheType = 1
    override val chapterUnit = "章"

    override fun openReader(bean: BookBean) {
        val book = Book()
        book.id = bean.id.toInt()
        book.name = bean.name
        book.pic = bean.book_img
        val intent = Intent(activity, BookReadActivity::class.java)
        intent.putExtra("book", book)
        startActivity(intent)
    }
}
