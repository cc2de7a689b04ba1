/*
 * Lists the user's feedback, one text row per item, and shows an empty notice when nothing comes
 * back or the request fails. A row tap and the add button both start a child screen with request
 * code 100. Any RESULT_OK that comes back runs initData again, which rebuilds the list from a
 * fresh answer.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.FeedbackBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity

/**
 * 我的反馈: the list from feedback/index. A row opens FeedbackResult with its id as "fid"; 我要反馈
 * opens FeedbackEditActivity. Both report RESULT_OK after a new feedback, and the list reloads.
 */
class OpinionFeedbackActivity : BaseActivity() {
    /**
     * Replaced on each successful load; row taps index into it, so it matches the adapter built
     * from the same answer.
     */
    private var mData: MutableList<FeedbackBean> = ArrayList()

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.opinion_feedback_activity)
        findViewById<TextView>(R.id.top_title).text = "我要反馈"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.feedback_tv_add).setOnClickListener(MyClick())
        findViewById<ListView>(R.id.feedback_lv).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val intent = Intent(this, FeedbackResult::class.java)
                // The id is passed as a String under "fid".
                intent.putExtra("fid", mData[position].id.toString())
                startActivityForResult(intent, 100)
            }
        initData()
    }

    private fun initData() {
        RClient.getImpl(this, false).selectFeedback(LinkedHashMap(), object : ResponseCallBack<BaseBean<FeedbackBean>>() {
            override fun success(resultBean: BaseBean<FeedbackBean>?) {
                mData = resultBean?.list ?: ArrayList()
                // For example, text "闪退" with reply 1 gives "闪退", a line break, then addtime and
                // 已回复. Any other reply value shows 待回复.
                val rows = mData.map { it.text + "\n" + it.addtime + "  " + (if (it.reply == 1) "已回复" else "待回复") }
                // A new adapter is built on each load instead of updating the old one.
                findViewById<ListView>(R.id.feedback_lv).adapter =
                    ArrayAdapter(this@OpinionFeedbackActivity, android.R.layout.simple_list_item_1, rows)
                findViewById<TextView>(R.id.feedback_tv_empty).visibility =
                    if (mData.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun fail(msg: String?) {
                // The previous rows and mData stay in place; only the notice is shown.
                findViewById<TextView>(R.id.feedback_tv_empty).visibility = View.VISIBLE
            }
        })
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.feedback_tv_add -> startActivityForResult(Intent(this, FeedbackEditActivity::class.java), 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so RESULT_OK from either child screen reloads the list.
        if (resultCode == RESULT_OK) {
            initData()
        }
    }
}
