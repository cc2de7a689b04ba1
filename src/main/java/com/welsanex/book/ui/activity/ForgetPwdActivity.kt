package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.ToastUtils

/**
 * Resets a forgotten password: the code comes from user/tel_code/pass, then user/pass takes phone,
 * code and the new password.
 */
class ForgetPwdActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        findViewById<TextView>(R.id.top_title).text = "忘记密码"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.forgetPwd_tv_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.forgetPwd_tv_submit).setOnClickListener(MyClick())
    }

    override fun click(v: View?, arg: Int) {
        val phone = findViewById<EditText>(R.id.forgetPwd_et_phone).text.toString()
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.forgetPwd_tv_code -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["tel"] = phone
                RClient.getImpl(mActivity).sendPhoneCodeByPass(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        ToastUtils.showMessage(mActivity, "验证码已发送")
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
            R.id.forgetPwd_tv_submit -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["tel"] = phone
                map["code"] = findViewById<EditText>(R.id.forgetPwd_et_code).text.toString()
                map["pass"] = findViewById<EditText>(R.id.forgetPwd_et_pwd).text.toString()
                RClient.getImpl(mActivity).userPass(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        ToastUtils.showMessage(mActivity, "密码已重置")
                        finish()
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
        }
    }
}
