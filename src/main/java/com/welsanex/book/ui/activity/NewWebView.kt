package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.welsanex.book.R
import com.welsanex.book.bean.AgreementBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.ToastUtils

/**
 * Extra "data" is a Bundle with "url", "title" and "type" (vip, VIP, cion, privacy, copyright).
 * The title is shown and the url is loaded in the WebView; with no url, privacy and copyright show
 * their agreement text from init/txt.
 * vip/VIP/cion load the server's pay page, which is a billing stand-in that never completes a
 * payment, so this screen never returns RESULT_OK (callers treat OK as paid).
 */
class NewWebView : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web)
        val bundle = intent.getBundleExtra("data")!!
        findViewById<TextView>(R.id.top_title).text = bundle.getString("title") ?: ""
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        val url = bundle.getString("url") ?: ""
        val type = bundle.getString("type") ?: ""
        val web = findViewById<WebView>(R.id.newWeb_web)
        web.webViewClient = WebViewClient()
        if (url != "") {
            web.loadUrl(url)
        } else if (type == "privacy" || type == "copyright") {
            getAgreement(type)
        }
    }

    private fun getAgreement(type: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        // The server keeps the privacy text under "2" and the terms and disclaimer under "1".
        map["type"] = if (type == "privacy") "2" else "1"
        RClient.getImpl(mActivity).appInit(map, object : ResponseCallBack<AgreementBean>() {
            override fun success(resultBean: AgreementBean?) {
                findViewById<WebView>(R.id.newWeb_web).visibility = View.GONE
                findViewById<TextView>(R.id.newWeb_txt).visibility = View.VISIBLE
                findViewById<TextView>(R.id.newWeb_txt).text = resultBean?.txt ?: ""
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg ?: "")
            }
        })
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }
}
