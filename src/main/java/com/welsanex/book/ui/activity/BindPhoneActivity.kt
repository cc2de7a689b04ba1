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
 * Binds a phone to the logged-in account: the code comes from user/tel_code, then user/bind takes
 * phone and code. RESULT_OK makes the mine tab refetch the user.
 */
class BindPhoneActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        findViewById<TextView>(R.id.top_title).text = "绑定手机"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.bindPhone_tv_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.bindPhone_tv_submit).setOnClickListener(MyClick())
    }

    override fun click(v: View?, arg: Int) {
        val phone = findViewById<EditText>(R.id.bindPhone_et_phone).text.toString()
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.bindPhone_tv_code -> {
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
            R.id.bindPhone_tv_submit -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["tel"] = phone
                map["code"] = findViewById<EditText>(R.id.bindPhone_et_code).text.toString()
                RClient.getImpl(mActivity).userBind(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        ToastUtils.showMessage(mActivity, "绑定成功")
                        setResult(RESULT_OK)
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
