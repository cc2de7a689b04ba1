/*
 * Shows the app's name and installed version under a fixed title; the back control closes the
 * screen.
 */
package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.welsanex.book.R
import com.welsanex.book.ui.base.BaseActivity

/**
 * 关于我们: the app's name and version.
 */
class AboutActivity : BaseActivity() {

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)
        findViewById<TextView>(R.id.top_title).text = "关于我们"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.about_tv_name).setText(R.string.app_name)
        // The version is read from the package manager's record for this app's own package, so it
        // is whatever versionName the installed build carries.
        findViewById<TextView>(R.id.about_tv_version).text =
            "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }
}
