/*
 * Hosts the app's three tab fragments in one container, along with a banner that resumes the last
 * read book or comic, the update prompt and the APK install flow. onCreate runs initView, which
 * requests missing permissions, adds the fragments and selects the first tab. If an update bean
 * exists, onCreate posts message 2000 to the handler under "main" in QUtils.handlers, the same key
 * addHandler returns. dealMessage receives that and other codes and drives the dialog, login,
 * install and shelf state. The shelf fragments are reached through the same QUtils.handlers map,
 * under "shelf_book", "shelf_cartoon" and "mine".
 */
package com.welsanex.book.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.UpdateBean
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.net.RequestBean
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.ui.fragment.FragmentCity
import com.welsanex.book.ui.fragment.FragmentMine
import com.welsanex.book.ui.fragment.FragmentShelf
import com.welsanex.book.ui.view.UpdateDialog
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

class MainActivity : BaseActivity() {


    /**
     * Cleared once the delayed task in onCreate has filled the reading-record banner, so that task
     * fills it only once.
     */
    private var isContinue = true

    //  fragment 数据列表
    private val listFragment = arrayListOf<BaseFragment>(FragmentCity(), FragmentShelf(), FragmentMine())

    //  存储 Fragment 中间值
    private var position = -1


    var fm: FragmentManager? = null //  fragment 管理实例


    /**
     * Set in showUpdateWindow and cleared by the dialog's own dismiss listener; message 1013
     * dismisses it if it is still present.
     */
    private var updateDialog: UpdateDialog? = null//  升级 popwindow


    /**
     * Set from message 1006 (arg1 non-zero means true); it gates the edit toggle in click and
     * whether top_right1 reappears on message 1005.
     */
    var dataState = false //  当前标题是否有数据

    /**
     * Toggled by layout_right1 and forwarded to the shelf handler as arg1 of message 1001; message
     * 1005 resets it to false.
     */
    private var shelfState = false //  标题编辑状态


    /**
     * Time in milliseconds of the last back press that showed the exit toast; exit compares
     * against it.
     */
    private var mExitTime: Long = 0

    /**
     * Key under which this activity's handler is looked up; onCreate sends to
     * QUtils.handlers["main"] with the same string.
     */
    override fun addHandler(): String? {
        return "main"
    }


    /**
     * True only after showUpdateWindow sees isUpdate == 2; cleared by any other update bean and
     * after every activity result.
     */
    private var updateState = false

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // initView runs before the update check, so permissions are requested and fragments added
        // before any update message is queued.
        initView()

        if (QUtils.initBean != null) {
            if (QUtils.initBean!!.updateBean != null) {
                // Goes to this activity's own handler; dealMessage then waits another 3000 ms
                // before building the update window.
                QUtils.handlers["main"]!!.sendEmptyMessage(2000)
            }
        }

        // After 2000 ms the launch intent data and install parameters are both passed to
        // MobclickLink with umlinkAdapter as the listener, and the record banner is filled once.
        Handler().postDelayed({

            MobclickLink.handleUMLinkURI(getMActivity(), intent.data, umlinkAdapter)
            MobclickLink.getInstallParams(this@MainActivity, umlinkAdapter)
            if (isContinue) {
                //  查看阅读记录
                setRecordData()
                isContinue = false
            }
        }, 2000)


        // Hides the record banner 60,000 ms after creation, whether or not the user closed it.
        Handler().postDelayed({
            read_record_layout.visibility = View.GONE
        }, 1000 * 60)


    }


    /**
     * Link callbacks land here; only onLink writes state, copying inviterId and agentid into
     * static fields on RequestBean.
     */
    var umlinkAdapter: UMLinkListener = object : UMLinkListener {
        override fun onLink(path: String, query_params: HashMap<String, String>) {
            println("onLink邀请： ")
            if (path.isNotEmpty()) {
                println("$path" + "邀请..1.." + query_params)
            }
            if (query_params.isNotEmpty()) {
                // agentid is read only when inviterId is present: {inviterId=7, agentid=3} sets
                // both, {agentid=3} alone sets nothing.
                if (query_params["inviterId"] != null) {
                    if (query_params["inviterId"] != null) {
                        RequestBean.inviterId = query_params["inviterId"]!!
                    }
                    if (query_params["agentid"] != null) {
                        RequestBean.agentid = query_params["agentid"]!!
                    }
                }
            }
        }

        /**
         * 任何情况下的安装回调，传过来的是APP安装后的参数
         *
         * @param install_params APP的安装参数
         * @param uri            根据uri判断是否存在来源自UMLink
         */
        override fun onInstall(install_params: HashMap<String, String>, uri: Uri) {
            println(install_params.size.toString() + "  ---  " + uri + "  onInstall邀请： " + install_params.toString())
            for ((key, value) in install_params) {
                println("${key}安装参数： $value")
            }
            // Returns early when there are no parameters and the URI string is empty.
            if (install_params.isEmpty() && uri.toString().isEmpty()) {
                return
            }
            if (!install_params.isEmpty()) {
                println("邀请..2.." + install_params)
            }
            if (uri.toString().isNotEmpty()) {
                // A non-empty URI is handed back to handleUMLinkURI with this same listener as the
                // callback.
                MobclickLink.handleUMLinkURI(UMSLEnvelopeBuild.mContext, uri, this)
            }
        }

        override fun onError(error: String?) {
            println("onInstall邀请： $error")
        }
    }

    /**
     * Dispatches by view id; v must not be null.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_right2 -> {
                //  标题搜索
                val intent = Intent(getMActivity(), SearchActivity::class.java)
                startActivity(intent)
            }
            R.id.iv_invite -> {
                //  邀请好友 直接跳转到邀请页面
                startActivity(Intent(getMActivity(), InviteFriendsActivity::class.java))

            }
            // On tab 0 this opens search; on the other tabs it toggles shelf edit mode.
            R.id.layout_right1 -> {
                //  标题右侧按钮点击事件
                //  如果当前为市区 fragment 则进去搜索页面 如果是书架 则面表示编辑状态
                if (position == 0) {
                    //  如果当前选择是商城
                    val intent = Intent(getMActivity(), SearchActivity::class.java)
                    startActivity(intent)
                } else {
                    //  判断是否有数据
                    if (!dataState) {
                        //   不进行逻辑操作
                        top_right1_text.visibility = View.GONE
                        // With an empty shelf, the text is hidden and the method returns without
                        // toggling shelfState or messaging the shelf.
                        return
                    }
                    // For example, false becomes true: top_right1_text is shown and the shelf
                    // receives 1001 with arg1 = 1.
                    shelfState = !shelfState
                    if (shelfState) {
                        top_right1_text.visibility = View.VISIBLE
                    } else {
                        top_right1_text.visibility = View.GONE
                    }
                    //  发送消息去书架
                    sendShelfStateMessage()
                }
            }
            R.id.record_close -> {
                //  关闭阅读记录
                read_record_layout.visibility = View.GONE
            }
            R.id.record_read -> {
                //  阅读记录阅读
                toReading()
            }
        }

    }

    private var readBook: Book? = null

    /**
     * The target comes from endReadType as set by setRecordData: 1 passes the whole Book under
     * "book", and 2 passes id, chapterId and chapter_page. 0 starts nothing.
     */
    private fun toReading() {
        var intent: Intent? = null

        when (endReadType) {
            1 -> {
                //  小说阅读
                intent = Intent(getMActivity(), BookReadActivity::class.java)
                intent.putExtra("book", readBook)
            }
            2 -> {
                //  漫画阅读
                intent = Intent(getMActivity(), ComicReadActivity::class.java)
                with(readBook!!) {
                    intent.putExtra("comic", id)
                    intent.putExtra("chapterId", chapterId)
                    intent.putExtra("index", chapter_page)
                }

            }
        }
        if (intent != null) {
            startActivity(intent)
        }

    }

    /**
     * The message is dropped when no handler is registered under "shelf_book".
     */
    private fun sendShelfStateMessage() {
        val message = Message.obtain()
        message.what = 1001
        message.arg1 = if (shelfState) 1 else 0
        if (QUtils.handlers["shelf_book"] != null) {
            QUtils.handlers["shelf_book"]!!.sendMessage(message)
        }
    }


    /**
     * Handles codes sent to the handler registered under "main".
     */
    override fun dealMessage(msg: Message) {
        when (msg.what) {
            1004 -> {
                //  跳转到登陆页面
                startActivity(Intent(getMActivity(), LoginActivity::class.java))
            }
            // Leaves edit mode; top_right1 is shown again only if the shelf has data.
            1005 -> {
                //  退出点击
                shelfState = false
                top_right1_text.visibility = View.GONE
                if (dataState) {
                    top_right1.visibility = View.VISIBLE
                }

            }
            // arg1 of 0 marks the shelf empty; any other value marks it as having data.
            1006 -> {
                //  设置书架是否有数据
                dataState = msg.arg1 != 0

            }
            1012 -> {
                //  安装包
                var apkPath = QUtils.getApkPath(getMActivity())
                if (apkPath != null) {
                    installApkO(getMActivity(), apkPath)
                }
            }
            1013 -> {
                //  取消提示
                if (updateDialog != null) {
                    updateDialog!!.dismiss()
                }
                // The activity finishes even when no dialog is showing.
                finish()
            }
            2000 -> {
                //  延时三秒 跳转到版本更新弹窗

                if (QUtils.initBean!!.updateBean != null) {
                    // The bean is read again when the delay ends, so showUpdateWindow sees the
                    // value held at that moment.
                    Handler().postDelayed({
                        showUpdateWindow(QUtils.initBean!!.updateBean!!)
                    }, 3000)
                }

            }
        }
    }

    /**
     * 0 means no resumable record, 1 means novel (cid "1") and 2 means comic (cid "2").
     */
    private var endReadType = 0

    private fun setRecordData() {

        readBook = CatchUtils.getReadData()
        // An id of 0 means no cached record; the banner fields are left untouched and endReadType
        // stays 0.
        if (readBook!!.id != 0) {
            //  图片
            QUtils.loadImage(
                record_img, readBook!!.pic, GlideRoundedCornersTransform(
                    getMActivity(), 0f, GlideRoundedCornersTransform.CornerType.ALL
                )
            )

            record_title.text = readBook!!.name //   标题 小说名称
            record_chapter.text = readBook!!.zName
            record_close.setOnClickListener(MyClick(0)) //  关闭阅读记录
            record_read.setOnClickListener(MyClick(0)) //  继续阅读
            // A cid other than "1" or "2" fills the text and image but leaves the banner
            // visibility as it was and endReadType unchanged.
            if (readBook!!.cid == "1") {
                endReadType = 1
                read_record_layout.visibility = View.VISIBLE
            } else if (readBook!!.cid == "2") {
                endReadType = 2
                record_chapter.text = readBook!!.zName
                read_record_layout.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Collects only the permissions not yet granted and adds the fragments before asking for them.
     * It wires the tab listener and then selects the first tab.
     */
    fun initView() {

        //**********请求存储权限*****************
        val accessPermission = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        val mPermissionList = arrayListOf<String>()
        for (i in accessPermission.indices) {
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity, accessPermission[i]
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                mPermissionList.add(accessPermission[i])
            }
        }

        addFragment() //   fragment 代码 相关

        //*****************权限申请******************************
        if (mPermissionList.size != 0) {
            // Request code 123; nothing is requested when every permission is already granted.
            ActivityCompat.requestPermissions(this, mPermissionList.toTypedArray(), 123)
        }




        //  fragment 切换
        layout_rg.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                //  碎片切换
                var newPosition = when (checkedId) {
                    R.id.rb_home -> {
                        2
                    }
                    R.id.rb_bookRack -> {
                        1
                    }
                    else -> {
                        0
                    }
                }
                showFragment(listFragment[newPosition])
                if (newPosition == 2) {
                    // The Mine tab also posts 1007 to the "mine" handler when one is registered.
                    QUtils.handlers["mine"]?.sendEmptyMessage(1007)
                }
                // The invite icon shows only on tab 0.
                if (newPosition != 0) {
                    iv_invite.visibility = View.GONE
                } else {
                    iv_invite.visibility = View.VISIBLE
                }
            }
        })
        // Deferred through the view's message queue, so the check fires the listener above after
        // the view is ready and shows whichever fragment child 0 maps to.
        layout_rg.post {
            layout_rg.check(
                layout_rg.getChildAt(0).getId()
            )
        }

        iv_invite.setOnClickListener(MyClick())
    }

    //**************************** Fragment 相关**************************************
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent!!.data
    }

    /**
     * All three fragments go into the same container and are hidden in one transaction; a
     * recreated activity takes back the ones the manager restored instead of adding new ones.
     * showFragment later only hides or shows them, so each keeps its state across tab switches.
     */
    fun addFragment() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        for (i in 0 until listFragment.size) {
            val restored = fragmentManager.findFragmentByTag("tab$i") as BaseFragment?
            if (restored != null) listFragment[i] = restored
            else transaction.add(R.id.main_fragment, listFragment[i], "tab$i")
        }
        // Restored fragments are hidden too, so nothing is visible until the first showFragment
        // call.
        this.hideFragment(transaction)
        transaction.commit()
    }

    /**
     * Hides all three fragments and then shows the given one in the same transaction; the argument
     * must not be null.
     */
    fun showFragment(fragment: Fragment?) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        this.hideFragment(transaction)
        transaction.show(fragment!!)
        transaction.commit()
    }

    private fun hideFragment(transaction: FragmentTransaction) {
        for (i in 0 until listFragment.size) {
            if (null != listFragment[i]) {
                transaction.hide(listFragment[i])
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Only the first back event counts; held-key repeats fall through to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        println("点击事件 $keyCode")
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.repeatCount == 0) {
                val updateBean = QUtils.initBean?.updateBean
                // While an update with isUpdate == 2 and force == 2 is pending, back returns false
                // without calling exit.
                if (updateBean != null && updateBean.isUpdate == 2) {
                    if (updateBean.force == 2) {
                        return false
                    }
                }

                exit()

                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * apk退出方法
     */
    fun exit() {
        // Two presses within 2000 ms finish the activity. A press at t=0 shows the toast and one
        // at t=1500 finishes; a second press at t=2500 shows the toast again and resets the time.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(getMActivity(), "再按一次退出程序", Toast.LENGTH_SHORT).show()
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * From Android O, the install goes ahead only if canRequestPackageInstalls is true. Otherwise
     * the unknown-sources settings page opens with request code 1, and onActivityResult retries on
     * RESULT_OK. Below O it installs directly.
     */
    private fun installApkO(context: Context, downloadApkPath: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val haveInstallPermission: Boolean
            haveInstallPermission = packageManager.canRequestPackageInstalls()
            if (haveInstallPermission) {
                installApk(context, downloadApkPath)
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startInstallPermissionSettingActivity()
                }else{
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES),
                        123
                    )
                }

            }
        } else {
            installApk(context, downloadApkPath)
        }
    }

    fun installApk(context: Context, downloadApk: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(downloadApk)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            // On N and above the file is shared through FileProvider with a temporary read grant;
            // the authority must match a provider declared with that string.
            val apkUri = FileProvider.getUriForFile(context, "com.welsanex.book.provider", file)
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            // On older versions a plain file URI is used, with NEW_TASK set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }

    private fun showUpdateWindow(updateBean: UpdateBean) {
        // Only isUpdate == 2 builds an UpdateDialog; its dismiss listener restores the background
        // alpha to 1.0 and drops the reference.
        if (updateBean.isUpdate == 2) {
            updateState = true
            updateDialog = UpdateDialog(getMActivity(), updateBean, object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    QUtils.setBackgroundAlpha(1.0f, getMActivity())
                    updateDialog = null

                }
            })
        } else {
            updateState = false
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        val packageURI = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        startActivityForResult(intent, 1)
    }

    /**
     * The branches are checked in order. RESULT_OK with request 1 retries the install. Result code
     * 3005 sends 3003 to "shelf_cartoon". Otherwise request 2003 sends 1000 to "shelf_book", so a
     * 2003 request returning RESULT_OK does not notify the shelf.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        println("mainActivity 返回 $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                installApkO(getMActivity(), QUtils.getApkPath(getMActivity())!!)
            }
        } else if (resultCode == 3005) {
            //  漫画阅读返回
            println("漫画阅读返回监听************************")

            QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(3003)
        } else if (requestCode == 2003) {
            //  小说阅读返回
            println("小说阅读返回监听************************")

            QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
        } else if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val b = packageManager.canRequestPackageInstalls()
            }
        }

        // Reset after every result, whichever branch ran.
        updateState = false
    }

}
