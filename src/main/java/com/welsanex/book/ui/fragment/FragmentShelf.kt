/*
 * Runs the shelf screen: a ViewPager with two child pages (cartoon at 0, book at 1) kept in step
 * with a RadioGroup tab bar, plus title-bar buttons for search and for an edit state. The tab
 * listener, the pager listener and click share index_view, while shelfState and dataState decide
 * which title-bar views show. Edit toggles go out as message 1001 to the child page's handler in
 * QUtils.handlers. Messages arriving in dealMessage record whether a page has data and put the
 * title bar back. initView must run first, since click and dealMessage reach views through
 * requireView.
 */
package com.welsanex.book.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.welsanex.book.ui.activity.SearchActivity
import com.welsanex.book.ui.adapter.ShelfFragmentAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.R

class FragmentShelf : BaseFragment() {
    private var shelfState = false //编辑状态
    /**
     * Order matters: position 0 cartoon, 1 book, the same indexes used by index_view, dataState
     * and the tab bar's child order read by getChildAt.
     */
    private val childListFragment = arrayListOf<BaseFragment>(
        FragmentShelfCartoon(),
        FragmentShelfBook()
    )
    private val dataState = booleanArrayOf(false, false)//各页数据集: 0 cartoon, 1 book
    private var index_view = 0//当前显示
    override fun initView(rootView: View) {
        System.out.println("更新书架视图.....")
        rootView.findViewById<TextView>(R.id.top_back).visibility= View.GONE
        //设置状态栏高度
        val topView=rootView.findViewById<View>(R.id.top_view_state)
        topView.layoutParams.height = ScreenUtils.getStateHeight()
        //显示
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view).visibility= View.VISIBLE
        rootView.findViewById<ConstraintLayout>(R.id.layout_right1).visibility= View.VISIBLE
        rootView.findViewById<ImageView>(R.id.top_right2).visibility= View.VISIBLE
        rootView.findViewById<ImageView>(R.id.top_right1).visibility= View.VISIBLE
        //事件监听
        rootView.findViewById<ImageView>(R.id.top_right2).setOnClickListener(MyClick())
        rootView.findViewById<ConstraintLayout>(R.id.layout_right1).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.top_right1).setOnClickListener(MyClick())
        //添加图标
        rootView.findViewById<ImageView>(R.id.top_right2).setImageDrawable(mActivity!!.getDrawable(R.mipmap.search))
        rootView.findViewById<ImageView>(R.id.top_right1).setImageDrawable(mActivity!!.getDrawable(R.mipmap.shelf_more))
        //隐藏
        rootView.findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE

        //tag监听
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Only the book tab updates the title bar here, showing the text in edit state
                    // and the icon otherwise. The cartoon tab leaves the title bar as it was.
                    when (checkedId) {
                        R.id.rb_cartoon -> {
                            index_view = 0
                        }
                        R.id.rb_book -> {
                            index_view = 1
                            if (shelfState) {
                                rootView.findViewById<TextView>(R.id.top_right1_text).visibility =
                                    View.VISIBLE
                                rootView.findViewById<ImageView>(R.id.top_right1).visibility =
                                    View.GONE
                            }else{
                                rootView.findViewById<ImageView>(R.id.top_right1).visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                    // The same call is made before opening search, so CatchUtils holds the page
                    // last shown.
                    CatchUtils.setAppParams(index_view)
                    (rootView.findViewById<ViewPager>(R.id.vp_pager))
                        .setCurrentItem(index_view)
                }
            })
        //ViewPage
        rootView.findViewById<ViewPager>(R.id.vp_pager)
            .adapter = ShelfFragmentAdapter(childFragmentManager, childListFragment)
        rootView.findViewById<ViewPager>(R.id.vp_pager)
            .setOnPageChangeListener(pagerChange())
        //默认显示
        var moduleSite = CatchUtils.getAppParams().moduleSite
        // moduleSite is used as a child index of the tab group, so it must be 0 or 1. Checking
        // that child fires the listener above, which sets index_view and moves the pager. For
        // example, 1 selects the book page.
        rootView.findViewById<RadioGroup>(R.id.menu_rg_view).check(
            rootView.findViewById<RadioGroup>(R.id.menu_rg_view)
                .getChildAt(moduleSite).getId()
        )
    }

    override fun click(v: View?, type: Int) {
        when (v!!.id) {
            R.id.layout_right1, R.id.top_right1 -> {
                // Only the cartoon page is gated on data. With dataState [false, true], a tap on
                // page 0 just hides the text and returns, while a tap on page 1 toggles edit state
                // anyway.
                if(!dataState[index_view]&&index_view==0){
                    requireView().findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                    return
                }
                // Entering edit state hides both icons and leaves top_right1_text as the visible
                // control, so that control also takes the second tap (same layout_right1 branch)
                // to leave edit state.
                shelfState = !shelfState
                if (shelfState) {
                    requireView().findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.top_right1).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.top_right2).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.top_right1).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.top_right2).visibility =
                        View.VISIBLE
                }
                // Sends arg1 1 when entering edit state and 0 when leaving, only to the page now
                // shown.
                sendShelfStateMessage(1001,if(shelfState) 1 else 0)
            }
            R.id.top_right2 -> {
                // Stores the current page before search opens, as the tab listener does.
                CatchUtils.setAppParams(index_view)
                mActivity!!.startActivity(Intent(mActivity, SearchActivity::class.java))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
   /**
    * Name for this fragment's handler, alongside the shelf_book and shelf_cartoon keys looked up
    * in QUtils.handlers.
    */
   override fun addHandler():String{
        return "shelf"
    }
    override fun dealMessage(msg: Message) {
        when (msg.what) {
            // arg1 not zero means the page arg2 (0 cartoon, the default, or 1 book) has data. This
            // gates the edit toggle on the cartoon tab.
            1006 -> {
                dataState[msg.arg2] = msg.arg1 != 0
            }
            // Hides the text, but shows the icon again only if the current page has data,
            // otherwise leaving it as it was. Unlike 1002, shelfState is not reset here, so the
            // next tap on the book page toggles from the old state.
            1005 -> {
                //状态切换
                requireView().findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                if(dataState[index_view]){
                    requireView().findViewById<ImageView>(R.id.top_right1).visibility = View.VISIBLE
                }
            }
            1002 -> {
                // 选择模式结束: the title leaves edit state too, so the next tap enters it again.
                shelfState = false
                requireView().findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                // Restores both icons whatever dataState says.
                requireView().findViewById<ImageView>(R.id.top_right1).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.top_right2).visibility = View.VISIBLE
            }
        }
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object :ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            /**
             * A swipe checks the matching tab, which runs the tab listener, so index_view and
             * CatchUtils stay in step on swipes too. This does not loop: RadioGroup ignores a
             * check of the already-checked id, and ViewPager ignores setCurrentItem for the page
             * it is on.
             */
            override fun onPageSelected(position: Int) {
                rootView!!.findViewById<RadioGroup>(R.id.menu_rg_view).check(
                    rootView!!.findViewById<RadioGroup>(R.id.menu_rg_view)
                        .getChildAt(position).getId()
                )
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }
   override fun getLayout():Int{
        return  R.layout.fragment_menu_shelf
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        System.out.println("fragmentShelf   onAttach 初始化")
    }
   /**
    * Picks the handler key from index_view (1 gives shelf_book, 0 gives shelf_cartoon). If no
    * handler is stored under that key, the message is not sent and the child page never learns of
    * the toggle.
    */
   private fun sendShelfStateMessage(code:Int,mode:Int){
       val message = Message.obtain()
       message!!.what = code
       message.arg1 = mode
       if(index_view==1){//如果在书籍
           if(QUtils.handlers.get("shelf_book")!= null){
               (QUtils.handlers.get("shelf_book") as Handler)
                   .sendMessage(message)
           }
       }else if(index_view==0){
           if(QUtils.handlers.get("shelf_cartoon")!= null){
               (QUtils.handlers.get("shelf_cartoon") as Handler)
                   .sendMessage(message)
           }
       }
   }
}
