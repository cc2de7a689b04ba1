package com.welsanex.book.utils

import android.content.Context

/**
 * The screen size in px of a context.
 */
class ScreenSizeUtils private constructor(context: Context) {

    val screenWidth: Int = context.resources.displayMetrics.widthPixels
    val screenHeight: Int = context.resources.displayMetrics.heightPixels

    companion object {
        fun getInstance(context: Context): ScreenSizeUtils = ScreenSizeUtils(context)
    }
}
