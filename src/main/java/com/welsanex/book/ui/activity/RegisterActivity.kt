package com.welsanex.book.ui.activity

import android.content.Intent

import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.ToastUtils

/**
 * Registers a phone: the code comes from user/tel_code, then user/reg takes phone, code and
 * password (the inviter set by an invite link goes with the common parameters). On success the
 * phone goes back to the login screen as "username".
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
        setResult(RESULT_OK, intent)
        finish()
    }
}
