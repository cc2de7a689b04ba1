/*
 * Shows three contact values taken from QUtils.getInitBean(). Tapping the first two copies them to
 * the clipboard, and tapping the site opens it in a browser. initView fills the texts and attaches
 * one click listener to each view, and click then dispatches on the view id.
 */
package com.welsanex.book.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.welsanex.book.R
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.H5ClickUtils
import com.welsanex.book.utils.QUtils

class ConnectionMine : BaseActivity() {

    override fun getStateView(): View {
        return findViewById<View>(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connection_mine_layout)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "联系我们"
        // getInitBean() must not return null here, or the !! throws before the screen is filled.
        findViewById<TextView>(R.id.tv_qq).text = QUtils.getInitBean()!!.qq
        findViewById<TextView>(R.id.tv_email).text = QUtils.getInitBean()!!.contactEmail
        findViewById<TextView>(R.id.tv_site).text = QUtils.getInitBean()!!.site
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_qq).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_email).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_site).setOnClickListener(MyClick())

    }

    override fun click(v: View?, position: Int) {
        // The text stays empty for the back and site taps, so only the qq and email taps reach the
        // clipboard copy below.
        var cipherText = ""
        when (v!!.id) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
            // The copied value is read from the TextView as it is displayed now.
            com.welsanex.book.R.id.tv_qq->cipherText=findViewById<TextView>(R.id.tv_qq).text.toString()
            com.welsanex.book.R.id.tv_email->cipherText=findViewById<TextView>(R.id.tv_email).text.toString()
            // The site is opened from the init bean again, not from the TextView text.
            com.welsanex.book.R.id.tv_site->H5ClickUtils.openBrowser(mActivity,QUtils.getInitBean()!!.site)
        }
        if (cipherText != "") {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("Label", cipherText))
            Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show()
        }
    }
}
