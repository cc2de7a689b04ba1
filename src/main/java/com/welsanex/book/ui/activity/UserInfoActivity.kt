/*
 * Every button routes through click. The avatar and email edits change the shared user from
 * QUtils.getUser, persist it with CatchUtils.login and set RESULT_OK so the caller redraws. The
 * password tap depends on an earlier code tap having stored ckey, so the two must happen in that
 * order.
 */
package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.welsanex.book.R
import com.welsanex.book.bean.EmailKeyDataBean
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

/**
 * The logged-in account (started for result 300; RESULT_OK makes the mine tab redraw).
 * The avatar is an index kept locally with the saved user and per account, so it survives logging
 * out (CatchUtils.getIconFromTel). The password is changed with a code: user/pass_code mails a
 * code to the account's email and answers its ckey, then user/pass_edit takes ckey, code and the
 * new password.
 * Logging out saves an empty user, so no login is restored later.
 */
class UserInfoActivity : BaseActivity() {

    /**
     * Key from the last successful code request; empty until then, and userPassEdit sends whatever
     * it holds.
     */
    private var ckey = ""

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        findViewById<TextView>(R.id.top_title).text = "个人信息"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.userInfo_iv_icon).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_code).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_pass).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_email).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_logout).setOnClickListener(MyClick())
        // The views are filled once here; later edits update only the views they touch.
        val user = QUtils.getUser()
        // user.icon is an index that User.getIconFromPosition turns into an image.
        QUtils.loadImage(findViewById<ImageView>(R.id.userInfo_iv_icon), User.getIconFromPosition(user.icon), CircleCrop())
        findViewById<TextView>(R.id.userInfo_tv_name).text = user.name
        findViewById<TextView>(R.id.userInfo_tv_id).text = "ID：${user.id}"
        findViewById<TextView>(R.id.userInfo_tv_tel).text = "手机号：${user.tel}"
        findViewById<EditText>(R.id.userInfo_et_email).setText(user.email)
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.userInfo_iv_icon -> GetDialog.iconChangeDialog(mActivity, object : GetDialog.OnClick {
                // position is the avatar index picked in the dialog.
                override fun click(position: Int) {
                    // The index is stored twice: with the saved user, and under the user's id.
                    QUtils.getUser().icon = position
                    CatchUtils.login(QUtils.getUser())
                    CatchUtils.setIconFromTel(QUtils.getUser().id, position)
                    QUtils.loadImage(findViewById<ImageView>(R.id.userInfo_iv_icon), User.getIconFromPosition(position), CircleCrop())
                    // Only the result is set; the screen stays open.
                    setResult(RESULT_OK)
                }
            })
            R.id.userInfo_tv_code -> {
                // An empty map: the request carries no field of its own.
                RClient.getImpl(mActivity).userPassCode(LinkedHashMap(), object : ResponseCallBack<EmailKeyDataBean>() {
                    override fun success(resultBean: EmailKeyDataBean?) {
                        // A later tap overwrites ckey, so a submit always pairs with the newest
                        // code request.
                        ckey = resultBean!!.cKey
                        ToastUtils.showMessage(mActivity, "验证码已发送至邮箱")
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
            R.id.userInfo_tv_pass -> {
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["ckey"] = ckey
                map["code"] = findViewById<EditText>(R.id.userInfo_et_code).text.toString()
                map["pass"] = findViewById<EditText>(R.id.userInfo_et_pass).text.toString()
                RClient.getImpl(mActivity).userPassEdit(map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        // Only a toast; the saved user is left as it is.
                        ToastUtils.showMessage(mActivity, "密码修改成功")
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
            R.id.userInfo_tv_email -> {
                // Read before the request, so success stores exactly what was sent; the server's
                // reply is ignored.
                val email = findViewById<EditText>(R.id.userInfo_et_email).text.toString()
                val map: MutableMap<String, Any> = LinkedHashMap()
                map["email"] = email
                RClient.getImpl(mActivity).updateEmail(map, object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        QUtils.getUser().email = email
                        CatchUtils.login(QUtils.getUser())
                        ToastUtils.showMessage(mActivity, "邮箱修改成功")
                        setResult(RESULT_OK)
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg ?: "")
                    }
                })
            }
            R.id.userInfo_tv_logout -> {
                // Both the in-memory user and the saved copy become a fresh User, so getUser
                // returns the empty user at once.
                QUtils.setUser(User())
                CatchUtils.login(User())
                // The shelves reload for the logged-out user, as login reloads them for the new one.
                if (QUtils.getHandlers()["shelf_book"] != null)
                    QUtils.getHandlers()["shelf_book"]!!.sendEmptyMessage(1000)
                if (QUtils.getHandlers()["shelf_cartoon"] != null)
                    QUtils.getHandlers()["shelf_cartoon"]!!.sendEmptyMessage(1000)
                // RESULT_OK lets the caller redraw for the logged-out state as this screen closes.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
