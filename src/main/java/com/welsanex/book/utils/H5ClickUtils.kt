package com.welsanex.book.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

object H5ClickUtils {

    /** Opens url in the system browser. */
    fun openBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
