package com.welsanex.book.utils

import android.app.Activity
import android.content.Intent

object ShareUtil {

    /** Shares text followed by url through the system's share sheet. */
    fun shareText(activity: Activity, text: String, url: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text + url)
        activity.startActivity(Intent.createChooser(intent, "分享"))
    }
}
