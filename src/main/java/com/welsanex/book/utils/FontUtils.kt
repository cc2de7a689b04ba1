/*
 * Makes a TextView's text bold by having its paint fake the bold.
 */
package com.welsanex.book.utils

import android.widget.TextView

object FontUtils {

    fun setTextBold(tv: TextView) {
        tv.paint.isFakeBoldText = true
        tv.invalidate()
    }
}
