/*
 * Shows the daily sign-in screen: it styles the header, the button and the panels, then loads the
 * user's sign-in data and fills two reward grids from it. initData fetches the user, writes the
 * streak and total counts, sets the button state and the reward line, and passes the same object
 * to setShowList. setShowList splits the reward list into a four-column top grid holding the first
 * four entries and a three-column bottom grid holding the rest. A successful press of the submit
 * button runs initData again, so setShowList can run more than once on the same screen.
 */
package com.welsanex.book.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.adapter.SignWelfareAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.RecyclerViewSpacesItemDecoration
import com.welsanex.book.utils.FontUtils
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

import java.util.LinkedHashMap

/**
 * 签到领取福利
 */
class SigninWelfareActivity : BaseActivity() {
    var mList = mutableListOf<User.SingIn>()
    /**
     * Both adapters are replaced on every setShowList call, so they always reflect the latest
     * response.
     */
    lateinit var mAdapterTop: SignWelfareAdapter
    lateinit var mAdapterBot: SignWelfareAdapter

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sigin_welfare_activity)
        initView()
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).setText("签到领取书币")
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(MyClick())
        FontUtils.setTextBold(findViewById(R.id.tv_submit))
        findViewById<TextView>(R.id.tv_submit).setBackground(
            QUtils.getGradientDrawable(
                mActivity,
                25,
                R.color.color_fbd
            )
        )
        findViewById<ConstraintLayout>(R.id.left_layout).setBackground(
            QUtils.getGradientDrawable(
                mActivity,
                10,
                R.color.white
            )
        )
        findViewById<ConstraintLayout>(R.id.right_layout).setBackground(
            QUtils.getGradientDrawable(
                mActivity,
                10,
                R.color.white
            )
        )
        findViewById<ConstraintLayout>(R.id.rule_layout).setBackground(
            QUtils.getGradientDrawable(
                mActivity,
                10,
                R.color.transparent80
            )
        )

    }

    private fun initData() {
        // Requests the user object with an empty parameter map; on failure the views stay as they
        // are, since fail does nothing.
        RClient.getImpl(mActivity, false).userInfo(
            LinkedHashMap(),
            object : ResponseCallBack<User>() {
                override fun success(resultBean: User?) {
                    // Assumes a non-null user; qdnum is written to the continuous-count view and
                    // qdznum to the total-count view.
                    findViewById<TextView>(R.id.tv_continuous_num).setText(resultBean!!.qdnum.toString())
                    findViewById<TextView>(R.id.tv_sum_num).setText(resultBean.qdznum.toString())
                    var strReward = ""
                    // A qdday of 1 marks today as already signed; any other value leaves the
                    // button active with the plain label.
                    if (resultBean.qdday == 1) {
                        findViewById<TextView>(R.id.tv_submit).setText("今日已签到")
                        // This runs after initView attached the click listener, and the order
                        // matters: setOnClickListener makes a view clickable again, so disabling
                        // it here is what keeps it disabled.
                        findViewById<TextView>(R.id.tv_submit).isClickable = false
                    } else {
                        findViewById<TextView>(R.id.tv_submit).setText("签到")
                    }
                    // Builds the reward line by putting two spaces before each entry's cion, e.g.
                    // values 10 and 20 give "  10  20".
                    for (item in resultBean.qdlist!!) {
                        strReward += "  "+item.cion
                    }
                    findViewById<TextView>(R.id.tv_show_award).setText(strReward)
                    setShowList(resultBean)
                }

                override fun fail(mas: String?) {
                }
            })
    }

    /**
     * Requires qdlist to be non-null with at least four entries, or subList throws; a list of
     * seven gives four top items and three bottom items. Both sublists are views backed by qdlist,
     * not copies.
     */
    fun setShowList(data: User) {
        val topList = data.qdlist!!.subList(0, 4)
        val bottomList = data.qdlist!!.subList(4, data.qdlist!!.size)
        val decoration = java.util.HashMap<String, Int>()
        decoration.put("left_decoration", 15)
        decoration.put("right_decoration", 15)

        val topLayout = GridLayoutManager(mActivity, 4)
        topLayout.orientation = RecyclerView.VERTICAL
        mAdapterTop = SignWelfareAdapter(mActivity, topList, data.qdnum)
        findViewById<RecyclerView>(R.id.rv_one_layout).setLayoutManager(topLayout)
        findViewById<RecyclerView>(R.id.rv_one_layout).setAdapter(mAdapterTop)

        val bottomLayout = GridLayoutManager(mActivity, 3)
        bottomLayout.orientation = RecyclerView.VERTICAL
        // The bottom adapter gets the streak minus the four top entries, e.g. a streak of 6
        // becomes 2 and a streak of 3 becomes -1.
        mAdapterBot = SignWelfareAdapter(mActivity, bottomList, data.qdnum-4)
        findViewById<RecyclerView>(R.id.rv_two_layout).setLayoutManager(bottomLayout)
        findViewById<RecyclerView>(R.id.rv_two_layout).setAdapter(mAdapterBot)

        // setShowList runs again after each successful sign-in, and this check keeps the spacing
        // decoration from being added a second time to either list; it tests only the top list.
        if (findViewById<RecyclerView>(R.id.rv_one_layout).itemDecorationCount == 0) {
        findViewById<RecyclerView>(R.id.rv_one_layout).addItemDecoration(
            RecyclerViewSpacesItemDecoration(
                decoration
            )
        )
        findViewById<RecyclerView>(R.id.rv_two_layout).addItemDecoration(
            RecyclerViewSpacesItemDecoration(
                decoration
            )
        )
        }
    }

    override fun click(v: View?, position: Int) {
        when (v!!.getId()) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
            com.welsanex.book.R.id.tv_submit -> {
                Logger.i("signinWelfare", "************************************")
                submitData()
            }
        }
    }

    fun submitData() {
        RClient.getImpl(mActivity, false).userQuandao(
            LinkedHashMap(),
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity, "签到成功！")
                    // Reloads the user so that the counts, the button label and the grids show the
                    // new sign-in.
                    initData()
                }

                override fun fail(mas: String?) {
                    ToastUtils.showMessage(mActivity, mas)
                }
            })
    }
}
