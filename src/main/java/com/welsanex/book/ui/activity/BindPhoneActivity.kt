package com.welsanex.book.ui.activity

import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.ToastUtils

/**
 * Binds a phone to the logged-in account: the code comes from user/tel_code, then user/bind takes
 * phone and code. RESULT_OK makes the mine tab refetch the user.
 */
class BindPhoneActivity : PhoneCodeActivity("绑定手机", "绑定", null) {

    override fun sendCode(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).sendPhoneCode(map, callBack)
    }

    override fun submit(map: MutableMap<String, Any>, callBack: ResponseCallBack<User>) {
        RClient.getImpl(mActivity).userBind(map, callBack)
    }

    override fun submitted(phone: String) {
        ToastUtils.showMessage(mActivity, "绑定成功")
        setResult(RESULT_OK)
        finish()
    }
}
