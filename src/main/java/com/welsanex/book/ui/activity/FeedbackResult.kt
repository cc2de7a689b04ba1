/*
 * Shows one feedback entry and its reply, loaded by the id passed in the "fid" extra. The continue
 * row opens FeedbackEditActivity for a result. When that activity returns RESULT_OK, this screen
 * passes RESULT_OK on to its own caller and closes.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.welsanex.book.R
import com.welsanex.book.bean.FeedbackBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity

class FeedbackResult : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_result_activity)
        findViewById<TextView>(R.id.top_title).text = "我的反馈"
        initView()
        val fid = intent.getStringExtra("fid")
        // A missing "fid" extra makes the !! throw, so every caller must supply it.
        initData(fid!!)

    }

    private fun initData(fid: String) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["id"] = fid
        RClient.getImpl(mActivity, false).feedbackShow(map, object : ResponseCallBack<FeedbackBean>() {
            override fun success(resultBean: FeedbackBean?) {
                // The question and the reply are shown with fixed label prefixes in front of the
                // returned text.
                findViewById<TextView>(R.id.tv_user).text="问题： "+resultBean!!.text
                findViewById<TextView>(R.id.tv_reply).text="回复： "+resultBean.reply_text
            }

            // On failure the two text views keep whatever the layout gave them.
            override fun fail(msg: String?) {

            }
        })
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<RelativeLayout>(R.id.continue_layout).setOnClickListener(MyClick())
    }
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
            com.welsanex.book.R.id.continue_layout->{
                // The request code is 100, but onActivityResult does not check it.
                startActivityForResult(Intent(mActivity,FeedbackEditActivity::class.java),100)
            }
        }
    }

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result reported as RESULT_OK closes this screen as well, so the caller sees success.
        if (resultCode == RESULT_OK){
            setResult(RESULT_OK)
            finish()
        }
    }
}
