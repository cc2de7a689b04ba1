/*
 * Builds the "mine" tab. It shows a profile header for the signed-in or signed-out user and a
 * fixed list of nine menu options, and it sends taps to other screens. initView builds the menu
 * and wires the header clicks. initData shows the current user, then restores a cached user and,
 * if that user has a token, fetches fresh info whose success redraws the header through setData.
 * The global QUtils.user is the shared state: setData reads it, and getUserInfo replaces it. A
 * successful activity result, or a 1007 message, either redraws the header or refetches the user.
 */
package com.welsanex.book.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.welsanex.book.bean.User
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.activity.AboutActivity
import com.welsanex.book.ui.activity.BindPhoneActivity
import com.welsanex.book.ui.activity.ConnectionMine
import com.welsanex.book.ui.activity.InviteFriendsActivity
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
import com.welsanex.book.ui.activity.OpinionFeedbackActivity
import com.welsanex.book.ui.activity.SigninWelfareActivity
import com.welsanex.book.ui.activity.UserInfoActivity
import com.welsanex.book.ui.adapter.MineAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.R
import com.welsanex.book.utils.ShareUtil

class FragmentMine : BaseFragment() {
    /**
     * 设置列表
     */
    private lateinit var settingList: List<SettingOption>

    /**
     * 提示文字状态 登录的时候
     */
    private var viewState: Boolean = false

    /**
     * 设置菜单
     */
    data class SettingOption(var res: Int, var name: String, var type: Int)

    /**
     * Handles taps on the header views. position is the value given to MyClick in initView: 1 for
     * vip_layout, 2 for tv_book_money, and nothing for the others. v is force-unwrapped, so a null
     * view throws.
     */
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.fragmentMine_tv_name ,//用户名
            R.id.fragmentMine_iv_icon ,//用户头像
            R.id.login_layout ->
                if (QUtils.user.isLogin) {
                    startActivityForResult(Intent(context, UserInfoActivity::class.java), 300)
                } else {
                    startActivityForResult(Intent(context, LoginActivity::class.java), 123)
                }

            // Request code 101 means an OK result from binding a phone refetches user info, so the
            // bind button can hide once tel is filled.
            R.id.bind_phone -> startActivityForResult(
                Intent(
                    context,
                    BindPhoneActivity::class.java
                ), 101
            )
            R.id.vip_layout ,
            R.id.tv_book_money -> {
                // Both entries open the same web page at the user's payurl; only the title and
                // type extras differ.
                val bundle = Bundle()
                bundle.putString("url", QUtils.user.payurl)
                // position 1 comes from vip_layout and 2 from tv_book_money; any other value sends only
                // the url, with no title or type.
                if (position == 1) {
                    bundle.putString("title", "开通VIP")
                    bundle.putString("type", "vip")
                } else if (position == 2) {
                    bundle.putString("title", "充值书币")
                    bundle.putString("type", "cion")
                }
                val intent = Intent(context, NewWebView::class.java)
                intent.putExtra("data", bundle)
                // Request code 100 makes an OK return refetch user info, which refreshes the VIP
                // expiry and coin count in setData.
                startActivityForResult(intent, 100)

            }

        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // Each option's type matches its index, and recyclerViewClick switches on type rather than
        // on position. Reordering the entries therefore keeps each action tied to its entry; for
        // example, moving "清除缓存" first still runs the cache branch for type 6.
        settingList = arrayListOf(
            SettingOption(
                R.mipmap.icon_invite_friends,
                "邀请好友",
                0
            ),
            SettingOption(
                R.mipmap.icon_welfare,
                "签到福利",
                1
            ),
            SettingOption(
                R.mipmap.icon_browsing_history,
                "阅读历史",
                2
            ),
            SettingOption(
                R.mipmap.icon_buy_record,
                "购买记录",
                3
            ),
            SettingOption(
                R.mipmap.icon_mine_download,
                "下载管理",
                4
            ),
            SettingOption(
                R.mipmap.icon_feedback,
                "我要反馈",
                5
            ),
            SettingOption(
                R.mipmap.icon_clean_up_cache,
                "清除缓存",
                6
            ),
            SettingOption(
                R.mipmap.icon_contact_us,
                "联系客服",
                7
            ),
            SettingOption(
                R.mipmap.icon_about_us,
                "关于我们",
                8
            )
        )
        val layoutParams = rootView.findViewById<ImageView>(R.id.fragmentMine_iv_icon).layoutParams as ConstraintLayout.LayoutParams
        // The avatar is made square at 19% of the screen width. A width of 1080 gives 205.2, which
        // is truncated to 205 for both width and height.
        layoutParams.width = (ScreenUtils.getDmWidth() * 0.19f).toInt()
        layoutParams.height = layoutParams.width

        val manager = LinearLayoutManager(activity)

        manager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.fragmentMine_rv).layoutManager = manager
        // activity!! throws if the fragment is not attached. recyclerViewClick is a property
        // initializer, so it already exists by the time it is handed to the adapter here.
        mAdapter = MineAdapter(activity!!, settingList, recyclerViewClick)
        rootView.findViewById<RecyclerView>(R.id.fragmentMine_rv).adapter = mAdapter

        rootView.findViewById<TextView>(R.id.bind_phone).background =
            QUtils.getGradientDrawable(context!!, 10, R.color.theme_color)
        rootView.findViewById<ImageView>(R.id.fragmentMine_iv_icon)
            .setOnClickListener(MyClick())
        rootView.findViewById<ConstraintLayout>(R.id.login_layout)
            .setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.bind_phone)
            .setOnClickListener(MyClick())
        rootView.findViewById<LinearLayout>(R.id.vip_layout)
            .setOnClickListener(MyClick(1))
        rootView.findViewById<TextView>(R.id.tv_book_money)
            .setOnClickListener(MyClick(2))
    }

    /**
     * mAdapter stays null until initView runs. onViewCreated uses a safe call on it, while the
     * cache-clear callback force-unwraps it.
     */
    private var mAdapter: MineAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is a no-op if initView has not assigned the adapter yet.
        mAdapter?.notifyDataSetChanged()
    }

    override fun getLayout(): Int {
        return R.layout.fragment_mine
    }

    /**
     * requireView throws unless the view exists, so this must run after the view is created. The
     * header is first drawn from whatever QUtils.user holds. Then a cached user with a non-empty
     * token replaces it and triggers a network refresh.
     */
    override fun initData() {
        requireView().findViewById<TextView>(R.id.top_title)
            .setText("我的")
        requireView().findViewById<TextView>(R.id.top_back)
            .setVisibility(View.GONE)
        // menu_rg_view is looked up through getRootView rather than requireView and is only made
        // INVISIBLE, so it still takes up layout space.
        getRootView()!!.findViewById<RadioGroup>(R.id.menu_rg_view)
            .setVisibility(View.INVISIBLE)
        requireView().findViewById<View>(R.id.top_view_state)
            .layoutParams.height = ScreenUtils.getStateHeight()
        setData()
        val user = CatchUtils.getUser()
        if (user.token.length > 0) {
            QUtils.user = user
            getUserInfo()
        }
    }

    /**
     * The request is sent with an empty parameter map. Token, uid and login state come from the
     * previously set QUtils.user and are copied onto the response.
     */
    private fun getUserInfo() {
        RClient.getImpl(context!!, false).userInfo(
            LinkedHashMap(),
            object : ResponseCallBack<User>() {
                override fun success(resultBean: User?) {
                    // The response replaces the whole user object. Token and uid are read first so
                    // they survive it; without this the session would be lost after every refresh.
                    val token = QUtils.user.token
                    val uid = QUtils.user.uid
                    // A null body leaves QUtils.user untouched and skips the redraw.
                    if (resultBean == null) return
                    QUtils.user = resultBean
                    QUtils.user.token = token
                    QUtils.user.uid = uid
                    QUtils.user.isLogin = true
                    // The icon is not taken from the response. It is looked up in CatchUtils by
                    // the new user's id, and setData then turns it into an image with
                    // User.getIconFromPosition.
                    QUtils.user.icon = CatchUtils.getIconFromTel(QUtils.user.id)
                    setData()
                    // Message 1000 goes to the handler stored under "shelf_book" only if one is
                    // present in QUtils.handlers. If none is present, nothing is sent.
                    if (QUtils.handlers["shelf_book"] != null) QUtils.handlers["shelf_book"]!!.sendEmptyMessage(
                        1000
                    )
                }

                // Failures are silent, so the header keeps showing the user drawn before the
                // request.
                override fun fail(msg: String?) {}

            })
    }

    /**
     * Redraws the header from QUtils.user.isLogin alone. The logged-in branch fills the name,
     * avatar, VIP line, coins and bind button. The logged-out branch resets each of those to
     * defaults and hides VIP, coins and bind. viewState records which branch ran last.
     */
    private fun setData() {
        if (QUtils.user.isLogin) {
            viewState = true
            requireView().findViewById<TextView>(R.id.fragmentMine_tv_name)
                .setText(QUtils.user.name)

            QUtils.loadImage(requireView().findViewById<ImageView>(R.id.fragmentMine_iv_icon),User.getIconFromPosition(QUtils.user.icon),CircleCrop())

            requireView().findViewById<TextView>(R.id.fragmentMine_tv_tip).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.user_vip).visibility = View.VISIBLE
            // Only vip == 1 counts as a member. Then the expiry time and the renewal icon are
            // shown; any other value shows the "开通VIP" prompt and hides the icon.
            if (QUtils.user.vip == 1) {
                requireView().findViewById<TextView>(R.id.user_vip)
                    .text = "到期时间:" + QUtils.user.viptime
                requireView().findViewById<ImageView>(R.id.iv_renewal).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_renewal).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.user_vip).text =
                    "立即开通VIP"
            }

            requireView().findViewById<LinearLayout>(R.id.vip_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_book_money).text =
                "书币：${QUtils.user.cion}个"
            requireView().findViewById<TextView>(R.id.tv_book_money).visibility = View.VISIBLE
            // The bind-phone button appears only for a logged-in user whose tel is the empty
            // string.
            if (QUtils.user.tel != "") {
                getRootView()!!.findViewById<TextView>(R.id.bind_phone).visibility = View.GONE
            } else {
                getRootView()!!.findViewById<TextView>(R.id.bind_phone).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_book_money).text = "书币：0个"
            requireView().findViewById<TextView>(R.id.tv_book_money).visibility = View.GONE
            QUtils.loadImage(requireView().findViewById<ImageView>(R.id.fragmentMine_iv_icon), R.mipmap.icon_default_avatar, CircleCrop())
            requireView().findViewById<TextView>(R.id.fragmentMine_tv_name).text = "未登录"
            requireView().findViewById<TextView>(R.id.fragmentMine_tv_tip)
                .setText("登录可获得更多权益哦~!")
            requireView().findViewById<TextView>(R.id.fragmentMine_tv_tip).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.user_vip).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.vip_layout).visibility = View.GONE
            viewState = false

            getRootView()!!.findViewById<TextView>(R.id.bind_phone).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, and unlisted request codes, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                300 -> setData()
                // Codes 100, 101 and 123 come from the payment page, phone binding and login.
                100, 101, 123 -> getUserInfo()
            }
        }
    }
    /**
     * 菜单点击
     */
    private val recyclerViewClick = object : OnRecyclerViewClickListener {
        // The tapped option's type selects a branch. Each branch sets an intent, clears needLogin,
        // or acts directly. The shared block at the end then decides whether to start the intent
        // or ask for login. For example, a logged-out tap on "阅读历史" (type 2) leaves needLogin
        // true, so login opens under 123 and the history screen does not.
        override fun click(position: Int) {
            var intent: Intent? = null
            var needLogin = true
            when (settingList[position].type) {
                0//邀请好友
                -> if (QUtils.user.isLogin) {
                    intent = Intent(activity, InviteFriendsActivity::class.java)
                    needLogin = false
                } else {
                    ShareUtil.shareText(activity!!,QUtils.getInitBean()!!.shareText,QUtils.getInitBean()!!.shareUrl)
                    return
                }
                1//签到福利
                -> intent = Intent(activity, SigninWelfareActivity::class.java)
                2//阅读历史
                -> intent = Intent(activity, FragmentReadRecord::class.java)
                3//购买记录
                -> intent = Intent(activity, BuyRecordActivity::class.java)
                4//下载管理
                -> {
                    intent = Intent(activity, DownloadActivity::class.java)
                    needLogin = false
                }
                5//我要反馈
                -> intent = Intent(activity, OpinionFeedbackActivity::class.java)
                6//清除缓存
                -> {
                    // Nothing is cleared until the dialog's click callback runs. That callback
                    // clears all cache, refreshes the list and shows a completion message.
                    // needLogin is cleared, so this works when logged out.
                    GetDialog.titleMessageWindow(
                        activity!!,
                        "清理缓存",
                        "删除后本地数据将无法恢复哦，确认清理缓存吗？",
                        null,
                        object : GetDialog.OnClick {
                            override fun click(position: Int) {
                                QUtils.clearAllCache(activity!!)
                                mAdapter!!.notifyDataSetChanged()
                                GetDialog.showMessage(activity!!, "一键清理完毕")
                            }

                        },false
                    )
                    needLogin = false
                }
                7//联系客服
                -> {

                    intent = Intent(activity, ConnectionMine::class.java)
                    needLogin = false
                }
                8//关于我们
                -> {
                    // About is started directly. intent stays null, so the final block starts
                    // nothing more.
                    startActivity(Intent(activity, AboutActivity::class.java))
                    needLogin = false
                }
                else -> needLogin = false

            }
            // Logged in: every non-null intent starts. Logged out: intents start only if needLogin
            // was cleared, otherwise the user is sent to log in and the chosen screen is not
            // opened.
            if (!QUtils.user.isLogin) {
                if (!needLogin) {
                    if (intent != null) {
                        startActivity(intent)
                    }
                } else {
                    startActivityForResult(Intent(context, LoginActivity::class.java), 123)
                }
            } else {
                if (intent != null) {
                    startActivity(intent)
                }
            }
        }

    }

    override fun dealMessage(msg: Message) {
        // Message 1007 repeats the cached-user restore from initData, and other message codes are
        // ignored.
        when (msg.what) {
            1007 -> {
                val user = CatchUtils.getUser()
                if (user.token.length > 0) {
                    QUtils.user = user
                    getUserInfo()
                }
            }
        }
    }

    /**
     * Returns the fixed string "mine" to BaseFragment.
     */
    override fun addHandler(): String {
        return "mine"
    }
}
