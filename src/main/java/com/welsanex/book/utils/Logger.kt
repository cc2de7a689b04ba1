package com.welsanex.book.utils

import android.util.Log

/**
 * Log output, written only while debug is on (StartActivity turns it on for debuggable builds).
 */
object Logger {

    private var debug = false

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun i(tag: String, msg: String?) {
        if (debug) Log.i(tag, msg.toString())
    }

    fun e(tag: String, msg: String?) {
        if (debug) Log.e(tag, msg.toString())
    }
}
