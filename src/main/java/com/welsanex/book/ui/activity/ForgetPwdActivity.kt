package com.welsanex.book.ui.activity

import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.ToastUtils

/**
 * Resets a forgotten password: the code comes from user/tel_code/pass, then user/pass takes phone,
 * code and the new password.
 */
class ForgetPwdActivity : PhoneCodeActivity("忘记密码", "重置密码", "新密码") {

    override fun sendCode(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).sendPhoneCodeByPass(map, callBack)
    }

    override fun submit(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).userPass(map, callBack)
    }

    override fun submitted(phone: String) {
        ToastUtils.showMessage(mActivity, "密码已重置")
        finish()
    }
}
