package com.welsanex.book.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space px below each item of a vertical list; with firstTop also above the first item.
 */
class LinearLayoutDecoration(private val space: Int, private val firstTop: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = space
        if (firstTop && parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space
        }
    }
}
