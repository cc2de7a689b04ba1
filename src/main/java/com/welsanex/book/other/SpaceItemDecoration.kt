package com.welsanex.book.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list with left and right insets and space px between items.
 */
class SpaceItemDecoration(private val left: Int, private val space: Int, private val right: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = left
        outRect.right = right
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = space
        }
    }
}
