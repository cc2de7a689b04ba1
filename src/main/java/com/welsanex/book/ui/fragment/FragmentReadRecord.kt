/*
 * Hosts two reading-record pages, comics and books, in a ViewPager kept in step with a two-button
 * RadioGroup. Checking a button sets showModule, passes it to CatchUtils.setAppParams and moves
 * the pager. Swiping re-checks the matching button, which fires the same listener. The starting
 * page comes from CatchUtils.getAppParams().moduleSite. The clear button and result code 3005
 * reach the pages by messages sent to handlers looked up in QUtils.handlers.
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.welsanex.book.ui.adapter.RecordFragmentAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.R
import kotlinx.android.synthetic.main.fragment_menu_city.*

class FragmentReadRecord : BaseActivity() {
    // The order here fixes page indices: 0 is comics and 1 is books, matching showModule values
    // and the RadioGroup's child order.
    private val childListFragment: ArrayList<BaseFragment> = arrayListOf(
        FragmentRecordCartoon(),
        FragmentRecordBook()
    )
    private var showModule = 0 //当前模块  0 漫画  1 书


    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                if (showModule == 1) {
                    // Message 3002 goes only to the handler of the page shown, so that key must be
                    // registered in QUtils.handlers before the clear button is pressed.
                    QUtils.handlers["record_book"]!!.sendEmptyMessage(3002)
                } else {
                    QUtils.handlers["record_cartoon"]!!.sendEmptyMessage(
                        3002
                    )
                }

            }
        }
    }

    override fun getStateView(): View {
        return findViewById(com.welsanex.book.R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view lookups there need
        // it.
        setContentView(com.welsanex.book.R.layout.fragment_menu_city)
        initView()
    }


    private fun initView() {
        // Sizes the top spacer to the status bar height.
        top_view_state.layoutParams.height = ScreenUtils.getStateHeight()
        top_right1_text.text = "清空"
        top_right1_text.visibility = View.VISIBLE
        menu_rg_view.visibility = View.VISIBLE
        top_back.setOnClickListener(MyClick())
        top_right1_text.setOnClickListener(MyClick())
        menu_rg_view.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    com.welsanex.book.R.id.rb_cartoon -> {
                        showModule = 0
                    }
                    com.welsanex.book.R.id.rb_book -> {
                        showModule = 1
                    }
                }
                CatchUtils.setAppParams(showModule)
                // 切换页面
                vp_pager.setCurrentItem(showModule)
            }

        })
        vp_pager.adapter = RecordFragmentAdapter(
            supportFragmentManager,
            childListFragment
        )
        vp_pager.setOnPageChangeListener(pagerChange())
        val moduleSite = CatchUtils.getAppParams().moduleSite
        // moduleSite is used both as the pager index and as a RadioGroup child index, so only 0
        // and 1 map to a page and a button.
        window.findViewById<ViewPager>(com.welsanex.book.R.id.vp_pager).currentItem = moduleSite
        // Checking the button fires the change listener, which sets showModule, calls setAppParams
        // and sets the same page again.
        menu_rg_view.check(menu_rg_view.getChildAt(moduleSite).id)
    }

    // Only onPageSelected acts; the other callbacks are left empty.
    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // This check fires onCheckedChanged, so showModule and the stored parameter follow
                // a swipe too.
                menu_rg_view.check(menu_rg_view.getChildAt(position).id)

            }
        }
    }

    /**
     * 接收漫画页面的回调
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("阅读历史返回监听************************")
        // Any request returning result code 3005 makes the comic page handler receive message
        // 3001.
        if (resultCode == 3005) {
            QUtils.handlers["record_cartoon"]!!.sendEmptyMessage(3001)

        }
    }




    // Key string handed to the base class for this activity.
    override fun addHandler(): String {
        return "record"
    }


}
