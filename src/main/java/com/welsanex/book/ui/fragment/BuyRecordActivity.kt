/*
 * Shows a purchase-record screen with two pages in a ViewPager, a cartoon list at index 0 and a
 * book list at index 1, under a RadioGroup tab bar. The two stay in sync both ways. Checking a tab
 * stores its index through CatchUtils.setAppParams and moves the pager. Swiping the pager checks
 * the matching radio child. On start, the page comes from CatchUtils.getAppParams().moduleSite, so
 * the last stored tab is shown again.
 */
package com.welsanex.book.ui.fragment

import android.os.Bundle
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

class BuyRecordActivity : BaseActivity() {

    /**
     * The list order sets the page indices (0 cartoon, 1 book). The RadioGroup children must be in
     * the same order, because pager positions and moduleSite are both used as getChildAt indexes.
     */
    private val mListFragment = arrayListOf<BaseFragment>(FragmentBuyCartoon(), FragmentBuyBook())
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buy_record_layout)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).visibility = View.VISIBLE
        // Sizes the top spacer view to the status-bar height from ScreenUtils.
        findViewById<View>(R.id.top_view_state).layoutParams.height = ScreenUtils.getStateHeight()
        findViewById<RadioGroup>(R.id.menu_rg_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<RadioGroup>(R.id.menu_rg_view)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Only rb_book selects page 1. Any other checked id, including rb_cartoon,
                    // falls back to 0.
                    var index = 0
                    if (checkedId == R.id.rb_book) {//小说
                        index = 1
                    }
                    CatchUtils.setAppParams(index)
                    findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index)
                }
            })
        findViewById<ViewPager>(R.id.vp_pager).setAdapter(
            RecordFragmentAdapter(
                supportFragmentManager, mListFragment
            )
        )
        findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        // moduleSite must be 0 or 1. getChildAt returns null for an index with no child, and
        // reading .id on that null throws.
        val moduleSite = CatchUtils.getAppParams().moduleSite
        findViewById<ViewPager>(R.id.vp_pager).currentItem = moduleSite
        // If this check changes the selection, onCheckedChanged fires, stores the same index again
        // and sets the same page.
        findViewById<RadioGroup>(R.id.menu_rg_view).check(
            findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(
                moduleSite
            ).id
        )
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            /**
             * Calling check here can fire onCheckedChanged, which saves the swiped-to index and
             * calls setCurrentItem with the page already shown.
             */
            override fun onPageSelected(position: Int) {
                findViewById<RadioGroup>(R.id.menu_rg_view).check(
                    findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(
                        position
                    ).id
                )
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        }
    }

    override fun click(v: View?, type: Int) {
        // The !! throws on a null view. Only the back button is handled; any other id does
        // nothing.
        when (v!!.id) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
        }
    }
}
