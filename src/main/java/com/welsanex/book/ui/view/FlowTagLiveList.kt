/*
 * Lays out its children left to right and starts a new row when the next child would pass the
 * available width. space pixels separate both the items and the rows. onMeasure and onLayout walk
 * the children with the same wrapping rule. setData makes one styled TextView per FlowTag and
 * appends both the tag and the view, so mDataList and the children grow together.
 */
package com.welsanex.book.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welsanex.book.R
import com.welsanex.book.bean.FlowTag

/**
 * A wrapping row of tags: each FlowTag shows as a TextView, and a row that is full continues on
 * the next line. setData appends to the tags already shown.
 */
class FlowTagLiveList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    interface onItemClickListener {
        fun onClick(view: View?, tag: FlowTag?)
    }

    val mDataList: MutableList<FlowTag> = ArrayList()
    private var listener: onItemClickListener? = null
    /**
     * Eight dp converted to pixels at construction time, used as both the horizontal gap and the
     * row gap.
     */
    private val space = dp(8f)

    fun setOnItemClickListener(listener: onItemClickListener) {
        this.listener = listener
    }

    fun setData(list: MutableList<FlowTag>) {
        for (tag in list) {
            mDataList.add(tag)
            val tv = TextView(context)
            tv.text = tag.title
            tv.setTextColor(0xFF333333.toInt())
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            tv.setPadding(dp(12f), dp(5f), dp(12f), dp(5f))
            tv.setBackgroundResource(R.drawable.search_tag_bg)
            // Each lambda captures its own tag, so the listener receives the FlowTag of the view
            // that was tapped.
            tv.setOnClickListener { listener?.onClick(it, tag) }
            addView(tv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width means there is no limit, so all children stay on one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var usedWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // x > 0 keeps at least one child on each row, so a child wider than maxWidth sits
            // alone on its row. Example: with maxWidth 300, space 16 and children 120 wide, the
            // second child starts at 136 and x becomes 272. Since 272 + 120 > 300, the third child
            // wraps.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + space
                rowHeight = 0
            }
            x += child.measuredWidth + space
            // Subtracting space removes the gap that was added after the row's last child.
            usedWidth = maxOf(usedWidth, x - space)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The height is the last row's top plus that row's tallest child, plus padding.
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + space
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y,
                paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + space
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
