/*
 * Runs the launch screen: it turns debug logging on for debuggable builds, hands the launch link
 * to MobclickLink, then calls the init endpoint and routes onward to MainActivity. A successful
 * init stores the config through QUtils and CatchUtils, starts UMConfigure analytics when
 * statsAppKey is set, and continues in loadSplashAd; a failed or empty init goes to the
 * three-second countdown. Each of these paths leads to getUserInfo or toMain, and getUserInfo
 * calls toMain whether the user request succeeds or fails. Link callbacks store the inviter and
 * agent ids on RequestBean for later requests.
 */
package com.welsanex.book.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout

import com.welsanex.book.R
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.RequestBean
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.PhoneKeyUtil
import com.welsanex.book.utils.QUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.HashMap

/**
 * 启动页面
 */
@SuppressLint("CheckResult")
class StartActivity : BaseActivity() {

    private val TAG = ""

    //开屏广告加载超时时间
    var fetchSplashADTime = 0L
    private var loadAdOnly = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        val applicationInfo = getApplicationInfo()
        // Kotlin's infix and binds tighter than !=, so this is true only when the FLAG_DEBUGGABLE
        // bit is set on the app.
        Logger.setDebug( 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE);
        
        // Passes the launch intent's data to the link SDK, which reports back through
        // umlinkAdapter.
        MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter)

        Logger.i("5  StartActivity","虚拟按键高度："+PhoneKeyUtil.getVirtualBarHeight(this))
        Logger.i("6  StartActivity","虚拟按键高度："+PhoneKeyUtil.getNavigationBarHeightIfRoom(this))

        initData()
    }

    private fun initData() {
        RClient.getImpl(this, false)
            .init(RequestBean().getMap(), object : ResponseCallBack<InitBean>() {
                override fun success(resultBean: InitBean?) {
                    if(resultBean == null){
                        toMain3S()
                        return
                    }
                    // The init result is stored in both QUtils and CatchUtils; the analytics check
                    // reads it back from CatchUtils.
                    QUtils.setInitBean(resultBean)
                    CatchUtils.setAppConfig(resultBean)
                    if(CatchUtils.getAppConfig().statsAppKey != null) {
                        // 初始化友盟统计
                        UMConfigure.init(mActivity, CatchUtils.getAppConfig()
                            .statsAppKey,null, UMConfigure.DEVICE_TYPE_PHONE,null);
                        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    }
                    loadSplashAd()
                }

                override fun fail(msg: String?) {
                    toMain3S()
                }
            })
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun loadSplashAd() {
        val user = CatchUtils.getUser()
        // Copies the cached user into QUtils only when it has a token; otherwise QUtils keeps
        // whatever user it already held before the vip check reads it.
        if (user.token.isNotEmpty() && user.token.length > 0) {
            QUtils.setUser(user)
        }
        // A vip value of 1 skips the countdown and fetches user info at once; any other value
        // waits through toMain3S first.
        if (QUtils.getUser().vip == 1){
            getUserInfo()
        } else {
            toMain3S()
        }

    }

    // 倒计时3秒后进入
    fun  toMain3S(){
        // Emits 3, 2, 1, 0 on an io thread with a one-second sleep after each, so 0 arrives about
        // three seconds in; the subscriber runs on the main thread and acts only on 0.
        Observable.create(ObservableOnSubscribe<Int>() {
            it ->
            for(i in 3 downTo 0){
                it.onNext(i)
                Thread.sleep(1000)
            }
            it.onComplete()
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if(it == 0){
                        getUserInfo()
                    }
                }
    }
    private fun toMain() {
        // Sets the app state to true just before leaving; onResume sets it back to false while
        // this screen is showing.
        QUtils.setApp_state(true)
        startActivity(Intent(mActivity, MainActivity::class.java))
        findViewById<FrameLayout>(R.id.start_root).removeAllViews()
        finish()
    }

    private fun getUserInfo() {
        val user = CatchUtils.getUser()
        // Without a stored token there is no session to refresh, so MainActivity opens directly.
        if (user.token.isEmpty() || user.token.length == 0) {
            toMain()
            return
        }
        // The cached user goes into QUtils before the request, and the callback reads its token
        // and uid back from there.
        QUtils.setUser(user)
        RClient.getImpl(mActivity, false)
            .userInfo(LinkedHashMap(), object : ResponseCallBack<User>() {
                override fun success(resultBean: User?) {
                    val token = QUtils.getUser().token
                    val uid = QUtils.getUser().uid
                    if(resultBean ==null){
                        toMain()
                        return
                    }
                    // The response replaces the stored user, then the token and uid saved
                    // beforehand are put back and the user is marked logged in; reading them after
                    // setUser would lose the cached values.
                    QUtils.setUser(resultBean)
                    QUtils.getUser().token = token
                    QUtils.getUser().uid = uid
                    QUtils.getUser().isLogin = true
                    QUtils.getUser().icon = CatchUtils.getIconFromTel(QUtils.getUser().id)
                    toMain()
                }

                override fun fail(msg: String?) {
                    toMain()
                }
            })
    }

    var umlinkAdapter: UMLinkListener = object : UMLinkListener {
        /**
         * 链接回调，返回路径以及链接中的参数。
         *
         * @param path 页面路径
         * @param query_params 参数列表
         */
        override fun onLink(path: String, query_params: HashMap<String, String>) {
            println("onLink邀请： ")
            if(path.length != 0) {
                println(path + "邀请..1.." + query_params)
            }
            // agentid is read only when inviterId is present, so a link that carries only an
            // agentid changes nothing. Both values go into static fields on RequestBean.
            if (!query_params.isEmpty() && query_params["inviterId"] != null) {
                if (query_params.get("inviterId") != null) {
                    RequestBean.inviterId = query_params["inviterId"]
                }
                if (query_params.get("agentid") != null) {
                    RequestBean.agentid = query_params["agentid"]
                }
            }
        }

        /**
         * 安装回调。
         *
         * @param install_params 安装回调参数
         * @param uri 唤起埋点所需要的路径
         */
        override fun onInstall(install_params: HashMap<String, String>, uri: Uri) {
            println("${install_params.size}  ---  $uri  onInstall邀请： $install_params")
            for (entry in install_params.entries) {
                println(entry.key + "安装参数： " + entry.value)
            }
            // Nothing to do when there are neither install parameters nor a uri.
            if (install_params.isEmpty() && uri.toString().length == 0) {
                return
            }
            if (!install_params.isEmpty()) {
                println("邀请..2.." + install_params)
            }
            if (uri.toString().length != 0) {
                // Feeds the install uri back through the link handler with this same listener, so
                // its parameters arrive in onLink.
                MobclickLink.handleUMLinkURI(UMSLEnvelopeBuild.mContext, uri, this)
            }
        }

        /**
         * 出错回调。
         *
         * @param error 错误信息
         */
        override fun onError(error: String?) {
            println("onInstall邀请： $error")
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent!!.data
        // Handler() binds to the current thread's looper. After two seconds, the new intent's data
        // is handled as a link and the install parameters are requested, and both report to
        // umlinkAdapter.
        Handler().postDelayed(Runnable {
            MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter)
            MobclickLink.getInstallParams(mActivity, umlinkAdapter)
        }, 2000)
    }

    override fun onResume() {
        Logger.i("startActivity", "onResume")
        QUtils.setApp_state(false)
        super.onResume()
    }

    override fun click(v: View?, position: Int) {
    }

    override fun getStateView(): View? {
        return null
    }
}
