package com.welsanex.book.ui.activity

import android.content.Intent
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
 * Registers a phone: the code comes from user/tel_code, then user/reg takes phone, code and
 * password (the inviter set by an invite link goes with the common parameters). On success the
 * phone goes back to the login screen as "username".
 */
class RegisterActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<TextView>(R.id.top_title).text = "用户注册"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.register_tv_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.register_tv_submit).setOnClickListener(MyClick())
    }

    override fun click(v: View?, arg: Int) {
        val phone = findViewById<EditText>(R.id.register_et_phone).text.toString()
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.register_tv_code -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["tel"] = phone
                RClient.getImpl(mActivity).sendPhoneCode(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        ToastUtils.showMessage(mActivity, "验证码已发送")
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
            R.id.register_tv_submit -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["tel"] = phone
                map["code"] = findViewById<EditText>(R.id.register_et_code).text.toString()
                map["pass"] = findViewById<EditText>(R.id.register_et_pwd).text.toString()
                RClient.getImpl(mActivity).userRegister(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        ToastUtils.showMessage(mActivity, "注册成功")
                        val intent = Intent()
                        intent.putExtra("username", phone)
                        setResult(RESULT_OK, intent)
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
