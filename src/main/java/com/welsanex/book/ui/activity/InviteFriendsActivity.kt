/*
 * Shows the user's invite statistics, a QR code and the invite rules, and lets the user share an
 * invite link. onCreate wires the click handlers, then initData fetches an InviteFriendBean. Its
 * success callback is the only place that fills mData, the number fields, mList and the QR image.
 * Until that response arrives, a share uses the default mData and the rule dialog gets an empty
 * mList. click sends each tap to finishing the screen, sharing, or the rule dialog.
 */
package com.welsanex.book.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.welsanex.book.R
import com.welsanex.book.bean.InviteFriendBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.RequestBean
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.utils.FontUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ShareUtil

/**
 * 邀请好友
 */
class InviteFriendsActivity : BaseActivity() {
    /**
     * Holds the last share response and starts as an empty bean, so its fields are defaults until
     * initData succeeds.
     */
    private var mData = InviteFriendBean()
    /**
     * Rule lines passed to the rule dialog; filled once per successful response.
     */
    private var mList: MutableList<String> = ArrayList()
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_friends_activity)
        initView()
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "邀请好友"
        FontUtils.setTextBold(findViewById(R.id.bt_invite))
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.bt_invite).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_rule).setOnClickListener(MyClick())
    }

    private fun initData() {
        RClient.getImpl(getMActivity(), false).getUserShare(LinkedHashMap(), object : ResponseCallBack<InviteFriendBean>() {
            override fun success(resultBean: InviteFriendBean?) {
                mData = resultBean!!
                findViewById<TextView>(R.id.tv_invite_number).text = mData.nums.toString()
                findViewById<TextView>(R.id.tv_end_data).text = mData.day.toString()
                // initData runs once from onCreate, so the list normally holds exactly these four
                // rules in this order.
                mList.add(getString(R.string.invite_rule_1))
                // The second rule is a format string filled with vipday from the response.
                mList.add(getString(R.string.invite_rule_2,mData.vipday))
                mList.add(getString(R.string.invite_rule_3))
                mList.add(getString(R.string.invite_rule_4))

                if(mData.qrcode!=""){
                    // qrcode is a data URI; the Base64 image data follows the comma
                    val regex = Regex(",")
                    // With limit 0 the string is split at every comma, so
                    // "data:image/png;base64,AAAA" gives ["data:image/png;base64", "AAAA"] and
                    // split[1] is the Base64 payload.
                    val split = regex.split( mData.qrcode, 0)
                    val bytes: ByteArray =
                        Base64.decode(split[1], Base64.DEFAULT)
                    val qrCodeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Glide receives an already decoded Bitmap, and the memory cache is skipped
                    // for this load.
                    Glide.with(getMActivity()).load(qrCodeBitmap)
                        .skipMemoryCache(true)
                        .placeholder(R.mipmap.load_1_bg)
                        .into(findViewById<ImageView>(R.id.iv_qr_code))
                }
            }

            override fun fail(msg: String?) {
            }

        })
    }

    override  fun click(v: View?, position: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.top_back->{
            finish()
        }
            com.welsanex.book.R.id.bt_invite->{
                // Sharing needs READ_PHONE_STATE because the device id is read below. If it isn't
                // granted, the permission is requested and the tap ends, so the user must tap
                // again after granting.
                if (ActivityCompat.checkSelfPermission(
                        getMActivity(),
                        Manifest.permission.READ_PHONE_STATE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
                    ActivityCompat.requestPermissions(this, permissions, 123)
                    return
                }
                // The device id is stored on RequestBean before the share text is handed to
                // ShareUtil.
                RequestBean.deviceId = QUtils.getIMEI(getMActivity())
                ShareUtil.shareText(getMActivity(), mData.share_txt,mData.share_url)
            }
            com.welsanex.book.R.id.tv_rule ->{
                GetDialog.checkRule(getMActivity(),mList,"活动规则",1)
            }

        }

    }

}
