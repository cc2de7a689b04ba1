package com.welsanex.book.ui.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every item the spacing in px that spaces holds under "top_decoration",
 * "bottom_decoration", "left_decoration" and "right_decoration"; a missing key means 0.
 */
class RecyclerViewSpacesItemDecoration(private val spaces: HashMap<String, Int>) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = spaces["top_decoration"] ?: 0
        outRect.bottom = spaces["bottom_decoration"] ?: 0
        outRect.left = spaces["left_decoration"] ?: 0
        outRect.right = spaces["right_decoration"] ?: 0
    }
}
