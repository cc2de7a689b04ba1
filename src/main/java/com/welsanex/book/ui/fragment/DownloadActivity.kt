/*
 * Shows a download-management screen with comic and book pages in a ViewPager, tied to a
 * RadioGroup tab bar the same way as the purchase-record screen. The tab index is stored with
 * CatchUtils.setAppParams and restored from moduleSite at start. A top-right text button switches
 * edit mode. It broadcasts "com.mine.download" with the current tab index and flips the button
 * label between two strings. A message with what 3001 flips the label without broadcasting, so the
 * label can change from outside this screen.
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.welsanex.book.R
import com.welsanex.book.ui.adapter.RecordFragmentAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.ScreenUtils

/**
 * 下载记录
 */
class DownloadActivity:BaseActivity(){

    /**
     * Starts false. Each call to updateEditState inverts it and picks the label. Neither the
     * broadcast nor the pages are told its value.
     */
    private var editState=false
    private val mListFragment = arrayListOf<BaseFragment>(FragmentDownloadComic(),FragmentDownloadBook())
    /**
     * Changed only by the radio listener. It stays 0 until a check fires that listener, for
     * example the startup check when moduleSite is 1.
     */
    private var indexView=0
    override fun addHandler(): String {
        // The handler name this activity gives to BaseActivity.
        return "record"
    }
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            // Only toggles the label. No broadcast is sent, unlike a tap on the edit button.
            3001->{
                updateEditState()
            }
        }
    }
    override fun getStateView(): View? {
        return findViewById<View>(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dwonload_record_layout)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).visibility= View.VISIBLE
        findViewById<View>(R.id.top_view_state).layoutParams.height=ScreenUtils.getStateHeight()
        findViewById<RadioGroup>(R.id.menu_rg_view).visibility=View.VISIBLE
        findViewById<TextView>(R.id.top_title).text="下载管理"
        findViewById<TextView>(R.id.top_right1_text).text="编辑"
        findViewById<TextView>(R.id.top_right1_text).visibility=View.VISIBLE
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<RadioGroup>(R.id.menu_rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // A checked id that matches neither button leaves indexView at its last value. The
                // purchase screen resets to 0 in that case.
                when (checkedId) {
                    R.id.rb_cartoon -> {//漫画
                        indexView=0
                    }
                    R.id.rb_book -> {//小说
                        indexView=1
                    }
                }
                CatchUtils.setAppParams(indexView)
                findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(indexView)
            }
        })
        findViewById<ViewPager>(R.id.vp_pager).setAdapter(RecordFragmentAdapter (supportFragmentManager, mListFragment))
        findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        // Needs a valid child index (0 or 1). The radio check that follows may fire the listener,
        // which sets indexView to match the restored page.
        val moduleSite = CatchUtils.getAppParams().moduleSite
        findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(moduleSite)
        findViewById<RadioGroup>(R.id.menu_rg_view).check(findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(
            moduleSite).id)
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                findViewById<RadioGroup>(R.id.menu_rg_view).check(findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
    }

    override fun click(v: View?, type: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
            com.welsanex.book.R.id.top_right1_text -> {
                // The extra "type" carries indexView, so receivers get 0 or 1 for the tab on
                // screen, but not the new edit state.
                val broadcast=Intent("com.mine.download")
                broadcast.putExtra("type",indexView)
                getMActivity().sendBroadcast(broadcast)
                // The label flips after every tap. Receivers must keep their own edit state to
                // stay in step with it.
                updateEditState()
            }
        }
    }
    fun updateEditState(){
        editState=!editState
        findViewById<TextView>(R.id.top_right1_text).text=if (editState)"取消" else "编辑"
    }
}
