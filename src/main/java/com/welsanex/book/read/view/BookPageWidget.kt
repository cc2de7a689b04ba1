package com.welsanex.book.read.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.welsanex.book.read.bean.ReadConfig

/**
 * The page view of the novel reader. DrawView paints the current page into pageBitmap; this view shows
 * it and turns taps into TouchListener calls: the left third turns back, the right third forward, the
 * middle opens the menu. A horizontal swipe turns as well. Every page mode switches the page at once.
 */
class BookPageWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface TouchListener {
        fun center()
        fun cancel()
        fun nextPage(): Boolean
        fun prePage(): Boolean
        fun scrollComplete()
        fun move()
    }

    var pageWidth = 0
        private set
    var pageHeight = 0
        private set
    var pageBitmap: Bitmap? = null
        private set

    /** True while a page turn is being shown; pages switch at once, so a turn is never left running. */
    var isRunning = false
        private set
    private var mode = 0
    private var bgColor = Color.WHITE
    private var listener: TouchListener? = null
    private var downX = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 3

    init {
        ReadConfig.init(context)
    }

    fun setBgColor(color: Int) {
        bgColor = color
        setBackgroundColor(color)
        invalidate()
    }

    fun setTouchListener(touchListener: TouchListener) {
        listener = touchListener
    }

    fun setPageMode(mode: Int) {
        this.mode = mode
    }

    /** Sizes the page: the screen width and the given height in px. */
    fun initPage(height: Int) {
        pageWidth = Math.max(1, resources.displayMetrics.widthPixels)
        pageHeight = Math.max(1, height)
        pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)
        pageBitmap!!.eraseColor(bgColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bgColor)
        pageBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val l = listener ?: return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                l.move()
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val w = width.toFloat()
                val turned = when {
                    dx < -slop -> l.nextPage()
                    dx > slop -> l.prePage()
                    event.x < w / 3 -> l.prePage()
                    event.x > w * 2 / 3 -> l.nextPage()
                    else -> {
                        l.center()
                        false
                    }
                }
                if (turned) {
                    invalidate()
                    l.scrollComplete()
                }
            }
            MotionEvent.ACTION_CANCEL -> l.cancel()
        }
        return true
    }
}
