package com.welsanex.book.ui.adapter

import android.content.Context
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener

/**
 * Comic shelf rows: the shelf rows of ShelfAdapter, with the same selection (choose, chooseAll,
 * setMode, getDeleteList).
 */
class ShelfCartoonAdapter(context: Context, list: List<Book>, click: OnRecyclerViewClickListener) :
    ShelfAdapter(context, list, click) {

    fun setMList(list: List<Book>) {
        setListData(list)
    }
}
