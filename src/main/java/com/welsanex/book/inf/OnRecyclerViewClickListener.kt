/*
 * Callback interface that reports a click on a list item by its position.
 */
package com.welsanex.book.inf

/**
 * 描述：RecyclerView点击事件
 */

interface OnRecyclerViewClickListener {
    fun click(position: Int)
}
