package com.welsanex.book.utils

import android.content.Context

/**
 * Screen width and status bar height in px, set once by App. Fields and their getX() forms both
 * serve callers.
 */
object ScreenUtils {

    @JvmField
    var dmWidth: Int = 0

    @JvmField
    var stateHeight: Int = 0

    fun init(context: Context) {
        dmWidth = context.resources.displayMetrics.widthPixels
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        stateHeight = if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun getDmWidth(): Int = dmWidth

    fun getStateHeight(): Int = stateHeight

    fun getHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
