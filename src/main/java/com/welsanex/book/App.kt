package com.welsanex.book

import android.app.Application
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.utils.SqlDataUtils

/**
 * Opens the local cache database and sets up the preferences and screen metrics once at start.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        SqlDataUtils.init(this)
        CatchUtils.init(this)
        ScreenUtils.init(this)
    }
}
