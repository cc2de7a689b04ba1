// Stand-in for the pager2banner library, which is not served: a row of dots for Banner, the
// current page's dot drawn in the selected colour and stretched by the selected ratio.
package com.to.aboomy.pager2banner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.RelativeLayout

class IndicatorView(context: Context?) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 3 * resources.displayMetrics.density
    private val spacing = 6 * resources.displayMetrics.density
    private var color = 0x88FFFFFF.toInt()
    private var selectorColor = 0xFFFFFFFF.toInt()
    private var style = 0
    private var selectedRatio = 1f
    private var count = 0
    private var selected = 0
    internal var params: RelativeLayout.LayoutParams? = null

    fun setIndicatorColor(color: Int): IndicatorView {
        this.color = color
        return this
    }

    fun setIndicatorSelectorColor(color: Int): IndicatorView {
        selectorColor = color
        return this
    }

    /**
     * The style is stored but never read, so every style draws the same rounded dots. In the
     * library's IndicatorView, the style picks the indicator's shape.
     */
    fun setIndicatorStyle(style: Int): IndicatorView {
        this.style = style
        return this
    }

    fun setIndicatorSelectedRatio(ratio: Float): IndicatorView {
        selectedRatio = ratio
        return this
    }

    fun setParams(params: RelativeLayout.LayoutParams): IndicatorView {
        this.params = params
        return this
    }

    internal fun update(count: Int, selected: Int) {
        this.count = count
        this.selected = selected
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (count == 0) 0f else count * 2 * radius + (count - 1) * spacing + (selectedRatio - 1) * 2 * radius
        setMeasuredDimension(width.toInt() + 1, (2 * radius + 2 * spacing).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        var left = 0f
        for (i in 0 until count) {
            val width = if (i == selected) 2 * radius * selectedRatio else 2 * radius
            paint.color = if (i == selected) selectorColor else color
            canvas.drawRoundRect(RectF(left, spacing, left + width, spacing + 2 * radius), radius, radius, paint)
            left += width + spacing
        }
    }
}
