/*
 * Builds the city tab: a fragment holding cartoon and book child pages in a ViewPager, tied to a
 * RadioGroup tab bar and a search icon. Picking a tab or swiping keeps the other in step. The
 * chosen index is stored with CatchUtils.setAppParams and restored from moduleSite when the view
 * is built. The search icon saves the current tab and then opens SearchActivity. When initData
 * runs, it sends message 3001 to any handler registered under the key "city_book".
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.welsanex.book.ui.activity.SearchActivity
import com.welsanex.book.ui.adapter.CityFragmentAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.R

class FragmentCity:BaseFragment(){
    /**
     * The list order sets the page indices (0 cartoon, 1 book). It must match the order of the
     * RadioGroup children.
     */
    private val childListFragment = arrayListOf<BaseFragment>(FragmentCityCartoon(),FragmentCityBook())
    /**
     * Changed only by the radio listener. It is read when the search icon is tapped.
     */
    private var indexPage=0
    override fun initData() {
       // The key is addHandler() plus "_book", which is "city_book". If no handler is registered
       // under it, nothing is sent.
       if (QUtils.getHandlers().get(addHandler()+"_book") != null){
           QUtils.getHandlers().get(addHandler()+"_book")!!.sendEmptyMessage(3001)
       }
    }
    override fun addHandler(): String {
        return "city"
    }
    override fun getLayout(): Int {
        return R.layout.fragment_menu_city
    }


    override fun initView(rootView: View) {
        super.initView(rootView)
        // The back button is hidden because this screen is a tab, not a pushed activity.
        rootView.findViewById<TextView>(R.id.top_back).visibility=View.GONE
        rootView.findViewById<View>(R.id.top_view_state).layoutParams.height=ScreenUtils.getStateHeight()
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view).visibility=View.VISIBLE
        // The !! on activity throws if the fragment is not attached when initView runs.
        rootView.findViewById<ImageView>(R.id.top_right1).setImageDrawable(activity!!.getDrawable(R.mipmap.search))
        rootView.findViewById<ImageView>(R.id.top_right1).visibility=View.VISIBLE
        rootView.findViewById<ImageView>(R.id.top_right1).setOnClickListener(MyClick())
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Resets to 0 first, so a checked id that matches neither button gives page 0.
                indexPage=0
                when (checkedId) {
                    R.id.rb_cartoon -> {//漫画
                        indexPage=0
                    }
                    R.id.rb_book -> {//小说
                        indexPage=1
                    }
                }
                // This moves the pager before saving the index, the opposite order to the
                // activities. Both steps run either way.
                rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(indexPage)
                CatchUtils.setAppParams(indexPage)
            }
        })
        // Uses childFragmentManager because the pages are nested inside this fragment.
        rootView.findViewById<ViewPager>(R.id.vp_pager).setAdapter(CityFragmentAdapter( childFragmentManager,childListFragment))
        rootView.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        val moduleSite = CatchUtils.getAppParams().moduleSite
        // Here the tab is checked before the pager is set. If the check changes the selection, the
        // listener already moves the pager, so the setCurrentItem call after it repeats that page.
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view).check(
            rootView.findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(moduleSite).id)
        rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(moduleSite)
    }
    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Uses the rootView held by BaseFragment. The !! throws if it is null when a page
                // is selected.
                rootView!!.findViewById<RadioGroup>(R.id.menu_rg_view).check(rootView!!.findViewById<RadioGroup>(R.id.menu_rg_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
    }

    override fun click(v: View?, type: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.top_right1 -> {
                // Stores indexPage again before the search screen opens, so moduleSite matches the
                // visible tab at that moment.
                CatchUtils.setAppParams(indexPage)
                startActivity(Intent(getMActivity(), SearchActivity::class.java))
            }
        }
    }
}
