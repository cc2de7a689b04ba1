package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.ToastUtils

/**
 * The phone + SMS code screens (register, reset password, bind phone) on one layout: the code button
 * asks sendCode for a code to the phone, the submit button hands tel, code and, where pwdHint shows
 * the password field, pass to submit; submitted runs on its success. Failures toast the server's msg.
 */
abstract class PhoneCodeActivity(
    private val title: String,
    private val submitText: String,
    private val pwdHint: String?
) : BaseActivity() {

    abstract fun sendCode(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>)

    abstract fun submit(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>)

    abstract fun submitted(phone: String)

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_code)
        findViewById<TextView>(R.id.top_title).text = title
        findViewById<TextView>(R.id.phoneCode_tv_submit).text = submitText
        val pwd = findViewById<EditText>(R.id.phoneCode_et_pwd)
        if (pwdHint == null) pwd.visibility = View.GONE else pwd.hint = pwdHint
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.phoneCode_tv_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.phoneCode_tv_submit).setOnClickListener(MyClick())
    }

    override fun click(v: View?, position: Int) {
        val phone = text(R.id.phoneCode_et_phone)
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["tel"] = phone
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.phoneCode_tv_code -> sendCode(map, Answer { ToastUtils.showMessage(mActivity, "验证码已发送") })
            R.id.phoneCode_tv_submit -> {
                map["code"] = text(R.id.phoneCode_et_code)
                if (pwdHint != null) map["pass"] = text(R.id.phoneCode_et_pwd)
                submit(map, Answer { submitted(phone) })
            }
        }
    }

    private fun text(id: Int): String = findViewById<EditText>(id).text.toString()

    private inner class Answer(private val ok: () -> Unit) : ResponseCallBack<User>() {
        override fun success(resultBean: User?) = ok()

        override fun fail(msg: String?) = ToastUtils.showMessage(mActivity, msg ?: "")
    }
}
