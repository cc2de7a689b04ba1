/*
 * Click callback that carries index, position and a layout type taken from the four constants
 * below.
 */
package com.welsanex.book.inf

/**
 * 描述：适配器按钮监听
 */

interface OnRecyclerViewIndexTypeClick {
    fun click(index: Int, position: Int, type: Int)
    companion object {
        const val TYPE_LINE = 0
        const val TYPE_GRID = 2
        const val TYPE_MORE = 1
        const val TYPE_MODULE=3
    }
}
