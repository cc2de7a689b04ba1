package com.welsanex.book.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * The navigation bar (virtual keys) at the bottom of the screen.
 */
object PhoneKeyUtil {

    /** Height in px of the virtual key bar: the real screen height less the usable height. */
    fun getVirtualBarHeight(context: Context): Int {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val real = DisplayMetrics()
        display.getRealMetrics(real)
        val usable = DisplayMetrics()
        display.getMetrics(usable)
        return real.heightPixels - usable.heightPixels
    }

    /** The navigation bar's height when it takes room on the screen, else 0. */
    fun getNavigationBarHeightIfRoom(context: Context): Int {
        if (getVirtualBarHeight(context) <= 0) return 0
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun isNavigationBarShow(activity: Activity): Boolean {
        return getVirtualBarHeight(activity) > 0
    }
}
