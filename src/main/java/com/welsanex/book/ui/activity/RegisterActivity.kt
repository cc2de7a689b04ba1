package com.welsanex.book.ui.activity

import android.content.Intent
import android.widget.EditText

import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.ToastUtils

/**
 * Registers a phone: the code comes from user/tel_code, then user/reg takes phone, code and
 * password (the inviter set by an invite link goes with the common parameters). On success the
 * phone and password go back to the login screen as "username" and "password".
 */
class RegisterActivity : PhoneCodeActivity("用户注册", "注册", "密码") {

    override fun sendCode(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).sendPhoneCode(map, callBack)
    }

    override fun submit(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).userRegister(map, callBack)
    }

    override fun submitted(phone: String) {
        ToastUtils.showMessage(mActivity, "注册成功")
        val intent = Intent()
        intent.putExtra("username", phone)
        intent.putExtra("password", findViewById<EditText>(R.id.phoneCode_et_pwd).text.toString())
        setResult(RESULT_OK, intent)
        finish()
    }
}
