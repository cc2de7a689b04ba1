/*
 * Handles user login. The form holds a phone field, a password field and an agreement checkbox,
 * and submit is blocked while the checkbox is unchecked. A successful login puts uid, token and
 * vip on the shared QUtils user and caches it through CatchUtils. It then pokes the shelf handlers
 * and calls getUserInfo, which replaces the shared user with the full profile, returns RESULT_OK
 * and closes the screen. The register and forget-account screens use request code 2007 and may
 * return a username and password that prefill the form. The privacy and liability links open
 * NewWebView with a Bundle under the "data" extra.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.R

class LoginActivity : BaseActivity() {

    /**
     * Agreement state; it starts as agreed, and each tap on login_iv_circle flips it.
     */
    private var isCheck: Boolean= true
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.top_title).text = "用户登录"
        findViewById<ImageView>(R.id.login_iv_circle).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_submit).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_forget).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_register).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_liability).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_forget_account).setOnClickListener(MyClick())
    }

    override fun click(v: View?, position: Int) {
        // Branches that open a web page only fill intent and bundle, and the single launch after
        // the when block starts it.
        var intent: Intent?=null
        var bundle:Bundle?=null
        when(v!!.id){
            R.id.tv_forget_account->{
                // Uses the same request code as registration, so onActivityResult treats both
                // results the same way.
                startActivityForResult(Intent(getMActivity(),ForgetAccountActivity::class.java),2007)
            }
            R.id.tv_privacy->{
                bundle = Bundle()
                bundle.putString("title","隐私条款")
                bundle.putString("type","privacy")
                intent = Intent(getMActivity(), NewWebView::class.java)
            }
            R.id.tv_liability->{
                bundle = Bundle()
                bundle.putString("title","免责声明")
                bundle.putString("type","copyright")
                intent = Intent(getMActivity(), NewWebView::class.java)
            }
            // The icon is set from the old value before flipping it, so a checked box (true) shows
            // the unchecked icon and becomes false.
            R.id.login_iv_circle->{
                if(isCheck)
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(getDrawable(R.mipmap.icon_check_not))
                else
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(getDrawable(R.mipmap.icon_checked))
                isCheck=!isCheck
            }
            R.id.top_back->{
                finish()
            }
            R.id.login_tv_forget->{
                startActivity(Intent(getMActivity(),ForgetPwdActivity::class.java))
            }
            R.id.login_tv_register->{
                startActivityForResult(Intent(getMActivity(),RegisterActivity::class.java),2007)
            }
            R.id.login_tv_submit->{
                if(!isCheck){
                    Toast.makeText(getMActivity(),"请阅读并勾选同意隐私政策",Toast.LENGTH_SHORT).show()
                    return
                }
                val phone = findViewById<EditText>(R.id.login_et_phone).text.toString()
                val pwd = findViewById<EditText>(R.id.login_et_pwd).text.toString()

                // Only emptiness is checked, so a field holding just spaces still goes to login.
                if(phone.isNotEmpty()&&pwd.isNotEmpty())
                    login(phone,pwd)
                else
                    Toast.makeText(getMActivity(),"手机号/密码不能为空",Toast.LENGTH_SHORT).show()
            }
        }
        if(intent!=null){
            if(bundle!=null)
                intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    private fun login(phone: String, pwd: String) {
        val param = LinkedHashMap<String, Any>()
        param["tel"] = phone
        param["pass"] = pwd
        RClient.getImpl(getMActivity()).login(param, object : ResponseCallBack<User>(){
            override fun success(resultBean: User?) {
                ToastUtils.showMessage(getMActivity(), "登录成功")
                // Login is only kept when the token is non-empty and uid is non-zero. Otherwise
                // the success toast still shows, but nothing is stored and the screen stays open.
                if (resultBean!!.token.isNotEmpty() && resultBean.uid != 0) {
                    QUtils.getUser().uid = resultBean.uid
                    QUtils.getUser().token = resultBean.token
                    QUtils.getUser().vip = resultBean.vip

                    CatchUtils.login(resultBean)
                    // Called after uid and token are already set on the shared user.
                    getUserInfo()
                    QUtils.getUser().isLogin = true
                    val message = Message.obtain()
                    message.what = 1001
                    message.arg1 = 1
                    // Each shelf handler is only sent message 1000 if it has been registered under
                    // its key.
                    if (QUtils.getHandlers()["shelf_book"] != null)
                        QUtils.getHandlers()["shelf_book"]!!.sendEmptyMessage(1000)
                    if (QUtils.getHandlers()["shelf_cartoon"] != null)
                        QUtils.getHandlers()["shelf_cartoon"]!!.sendEmptyMessage(1000)
                }
            }

            override fun fail(msg: String?) {
                // A null message throws here because of the non-null assertion.
                ToastUtils.showMessage(getMActivity(),msg!!)
            }

        })
    }

    private fun getUserInfo() {
        RClient.getImpl(getMActivity()).userInfo(LinkedHashMap(),object : ResponseCallBack<User>(){
            override fun success(resultBean: User?) {
                // setUser replaces the shared user object, so the token and uid from login are
                // saved first and written back afterwards.
                val token = QUtils.getUser().token
                val uid = QUtils.getUser().uid
                QUtils.setUser(resultBean!!)
                QUtils.getUser().token = token
                QUtils.getUser().uid = uid
                QUtils.getUser().isLogin = true
                QUtils.getUser().icon = CatchUtils.getIconFromTel(QUtils.getUser().id)
                CatchUtils.login(QUtils.getUser())
                // The result is only set and the screen only closed when this call succeeds. On
                // failure the user stays marked as logged in and the screen stays open.
                setResult(RESULT_OK)
                finish()
            }

            override fun fail(msg: String?) {
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both child screens launched with 2007 arrive here, and a RESULT_OK reply must carry a
        // data Intent.
        if(requestCode==2007&&resultCode== RESULT_OK){
            val username = data!!.getStringExtra("username")
            val password = data.getStringExtra("password")
            // A field is only overwritten when the returned value differs from the empty string.
            if(username!="")
                findViewById<EditText>(R.id.login_et_phone).setText(username)
            if(password!="")
                findViewById<EditText>(R.id.login_et_pwd).setText(password)
        }
    }
}
