/*
 * Sends one piece of feedback and returns its outcome to the caller. The text is trimmed and, if
 * blank, refused before any request. Otherwise it goes to feedback/add. Success shows a toast,
 * sets RESULT_OK and closes; failure shows the server message and leaves the text in place for
 * another try.
 */
package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welsanex.book.R
import com.welsanex.book.bean.FeedbackBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.ToastUtils

/**
 * Writes one feedback: the text goes to feedback/add ("text"); an empty text is refused. Success
 * returns RESULT_OK to the caller.
 */
class FeedbackEditActivity : BaseActivity() {

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_edit_activity)
        findViewById<TextView>(R.id.top_title).text = "意见反馈"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(MyClick())
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.tv_submit -> submit()
        }
    }

    private fun submit() {
        // Trimming makes whitespace-only input count as empty, so "   " is refused without a
        // request.
        val text = findViewById<EditText>(R.id.et_feedback).text.toString().trim()
        if (text.isEmpty()) {
            ToastUtils.showMessage(this, "请输入反馈内容")
            return
        }
        val map = mutableMapOf<String, Any>("text" to text)
        RClient.getImpl(this).addFeedback(map, object : ResponseCallBack<FeedbackBean>() {
            override fun success(resultBean: FeedbackBean?) {
                ToastUtils.showMessage(this@FeedbackEditActivity, "提交成功")
                // Set before finish, so a caller such as OpinionFeedbackActivity sees RESULT_OK
                // and reloads its list.
                setResult(RESULT_OK)
                finish()
            }

            override fun fail(msg: String?) {
                // A null message falls back to 提交失败, and the screen stays open with the typed
                // text.
                ToastUtils.showMessage(this@FeedbackEditActivity, msg ?: "提交失败")
            }
        })
    }
}
