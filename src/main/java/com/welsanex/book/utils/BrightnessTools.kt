package com.welsanex.book.utils

import android.app.Activity
import android.provider.Settings

/**
 * Screen brightness on the system's scale 0..255.
 */
object BrightnessTools {

    /** The brightness of this window, or the system's while the window follows it. */
    fun getScreenBrightness(activity: Activity): Int {
        val own = activity.window.attributes.screenBrightness
        if (own >= 0) return (own * 255).toInt()
        return Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 125)
    }

    /** Sets the brightness of this window only; the system setting is left alone. */
    fun setBrightness(activity: Activity, brightness: Int) {
        val params = activity.window.attributes
        params.screenBrightness = brightness.coerceIn(1, 255) / 255f
        activity.window.attributes = params
    }
}
