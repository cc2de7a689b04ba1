/*
 * Recovers an account in two steps on one screen. The first tap on the submit button sends the
 * entered order id to getUserLogin. On success it fills the returned name and pass into the login
 * fields, relabels the button and swaps the visible layout. The second tap hands the two field
 * values back to the calling activity as a result and closes. showState records which step the
 * button is in. It is set once by setShowLayout and never cleared.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.R

class ForgetAccountActivity : BaseActivity() {
    private var showState = false
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.login_tv_submit -> {
                // Before a lookup succeeds, every tap sends a new lookup request.
                if (showState) {
                    toLogin()
                } else {
                    putOrder()
                }

            }

        }
    }

    override fun getStateView(): View {
        return findViewById<View>(com.welsanex.book.R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.welsanex.book.R.layout.activity_forget_account)
        findViewById<TextView>(com.welsanex.book.R.id.top_title).text = "找回账号"
        findViewById<TextView>(com.welsanex.book.R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.welsanex.book.R.id.login_tv_submit).setOnClickListener(MyClick())
    }

    private fun putOrder() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        // The order id is sent under the key "dd" exactly as typed, even if it is empty.
        map.put("dd", findViewById<EditText>(com.welsanex.book.R.id.order_id).text.toString())
        RClient.getImpl(mActivity).getUserLogin(map, object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                findViewById<EditText>(com.welsanex.book.R.id.login_et_phone).setText(resultBean!!.name)
                findViewById<EditText>(com.welsanex.book.R.id.login_et_pwd).setText(resultBean.pass)
                findViewById<TextView>(com.welsanex.book.R.id.login_tv_submit).text = "去登录"
                setShowLayout()
            }

            override fun fail(msg: String?) {
                // The failure message must not be null, or the !! throws instead of showing a
                // toast.
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    private fun setShowLayout() {
        findViewById<ConstraintLayout>(com.welsanex.book.R.id.order_layout).visibility = View.GONE
        findViewById<ConstraintLayout>(com.welsanex.book.R.id.login_layout).visibility = View.VISIBLE
        // The flag is set only after the layout swap, so the button does not switch to the return
        // step until a lookup has succeeded.
        showState = true
    }

    private fun toLogin() {
        val intent = Intent()
        // The values are read from the fields when the button is tapped, so any edits the user
        // made after the lookup are what the caller receives under "username" and "password".
        intent.putExtra("username", findViewById<EditText>(com.welsanex.book.R.id.login_et_phone).text.toString())
        intent.putExtra("password", findViewById<EditText>(com.welsanex.book.R.id.login_et_pwd).text.toString())
        setResult(RESULT_OK, intent)
        finish()
    }
}
