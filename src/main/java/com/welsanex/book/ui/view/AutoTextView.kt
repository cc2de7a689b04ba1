package com.welsanex.book.ui.view

import android.content.Context
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView whose text, when it runs past maxLines, is cut with "…" so the last shown line
 * leaves emptyWidth pixels free at its end (room for the expand arrow).
 */
class AutoTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var emptyWidth = 0
    private var autoText = ""

    fun setEmptyWidth(width: Int) {
        emptyWidth = width
    }

    fun setAutoText(text: String) {
        autoText = text
        post { fitText() }
    }

    private fun fitText() {
        val width = width - paddingLeft - paddingRight
        if (width <= 0) return
        val layout = StaticLayout.Builder.obtain(autoText, 0, autoText.length, paint, width).build()
        if (layout.lineCount <= maxLines) {
            text = autoText
            return
        }
        val start = layout.getLineStart(maxLines - 1)
        val last = TextUtils.ellipsize(autoText.substring(start).replace("\n", " "), paint,
            (width - emptyWidth).toFloat(), TextUtils.TruncateAt.END)
        text = autoText.substring(0, start) + last
    }
}
