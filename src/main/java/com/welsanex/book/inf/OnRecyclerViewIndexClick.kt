/*
 * Callback interface that reports a click by both an index and an item position.
 */
package com.welsanex.book.inf

/**
 * 描述：适配器按钮监听
 */

interface OnRecyclerViewIndexClick {
    fun click(index: Int, position: Int)
}
