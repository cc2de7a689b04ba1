/*
 * Shows a page with a book banner and a vertical list of book category sections, both filled from
 * one bookIndex request. initView sets up the adapter, the pull-to-refresh layout and five
 * shortcut images. initData and each pull-to-refresh call getList, whose success callback splits
 * the response: the first entry goes to bookBannerBean and setBanner, and the remaining non-empty
 * entries go to listBookType and cityAdapter. Clicks on shortcuts, banner items and section items
 * each start an activity, passing Intent extras such as "sort", "cName", "book" and "id".
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.ui.activity.BookContentActivity
import com.welsanex.book.ui.activity.ClassificationAllActivity
import com.welsanex.book.ui.activity.ClassificationSingleActivity
import com.welsanex.book.ui.activity.RankingActivity
import com.welsanex.book.ui.adapter.CityAdapter
import com.welsanex.book.ui.adapter.ImageBannerAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.ui.view.LoadDialogFragment
import com.welsanex.book.utils.QUtils
import com.welsanex.book.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.to.aboomy.pager2banner.IndicatorView
import kotlinx.android.synthetic.main.fragment_city.*
import kotlinx.android.synthetic.main.fragment_city.view.*

class FragmentCityBook : BaseFragment() {

    // Created in initView and fed again on each successful getList.
    private lateinit var cityAdapter:CityAdapter
    // Holds the books shown by the banner. It is set to an empty list in initView, and getList,
    // setBanner and bannerClick dereference it with !!.
    private var bookBannerBean:MutableList<Book>?=null
    private var loadDialog:DialogFragment?=null
    // The same list is handed to CityAdapter and indexed by onRecyclerViewIndexTypeClick, so a
    // section's index in the adapter matches its index here.
    private var listBookType:MutableList<BookType> = mutableListOf()
    // Stays null until the first banner build, and setBanner uses that null to choose between
    // creating and updating.
    private var imageBannerAdapter: ImageBannerAdapter? = null
    private var indicatorView: IndicatorView? = null

    // The when block has no branches, so every message is handled only by BaseFragment.
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {

        }
    }

    override fun getLayout(): Int {
       return com.welsanex.book.R.layout.fragment_city
    }

    // Returns at once when the fragment is not attached, because the branches build Intents from
    // context and call startActivity.
    override fun click(v: View?, position: Int) {
        if (!isAdded) return
        when (v!!.id) {
            // The c1 and c2 shortcuts pass no position; each sends "type" = "book" to its target
            // activity.
            R.id.fragmentCity_iv_c1 -> {
                val intent = Intent(context, ClassificationAllActivity::class.java)
                intent.putExtra("type", "book")
                startActivity(intent)
            }
            R.id.fragmentCity_iv_c2 -> {
                val intent = Intent(context, RankingActivity::class.java)
                intent.putExtra("type", "book")
                startActivity(intent)
            }
            // The position comes from MyClick in initView: c3 passes 1 (新书), c4 passes 2 (完结), c5
            // passes 3 (推荐). It is sent as "sort", and the same value picks the title.
            R.id.fragmentCity_iv_c3, R.id.fragmentCity_iv_c4, R.id.fragmentCity_iv_c5 -> {
                val intent = Intent(context, ClassificationSingleActivity::class.java)
                intent.putExtra("sort", position)
                when (position) {
                    3 -> intent.putExtra("cName", "推荐")
                    2 -> intent.putExtra("cName", "完结")
                    1 -> intent.putExtra("cName", "新书")
                }
                startActivity(intent)
            }
        }
    }

    override fun addHandler():String{
        return "city_book"
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initView(rootView: View){
        // The adapter gets listBookType and the index/type click listener, so section taps go to
        // onRecyclerViewIndexTypeClick.
        cityAdapter= CityAdapter(activity,listBookType,onRecyclerViewIndexTypeClick)
        rootView.fragmentCity_rv.adapter=cityAdapter
        val manager= LinearLayoutManager(activity)
        manager.orientation=LinearLayoutManager.VERTICAL
        rootView.fragmentCity_rv.layoutManager=manager
        // Turns 20 dp into pixels for the current density, to use as the gap in the list
        // decoration.
        val height20: Int = QUtils.dip2px(activity!!, 20F)
        rootView.fragmentCity_rv.addItemDecoration(LinearLayoutDecoration(height20, true))
        rootView.fragmentCity_iv_c1.setOnClickListener(MyClick())
        rootView.fragmentCity_iv_c2.setOnClickListener(MyClick())
        rootView.fragmentCity_iv_c3.setOnClickListener(MyClick(1))
        rootView.fragmentCity_iv_c4.setOnClickListener(MyClick(2))
        rootView.fragmentCity_iv_c5.setOnClickListener(MyClick(3))
        // Only pull-down refresh is used; loading more is turned off.
        rootView.refresh_city.setEnableLoadMore(false)
        rootView.refresh_city.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Both indicators are finished right away, and success finishes the refresh again.
                // getList(false) reloads without the full-screen loading dialog.
                rootView.refresh_city.finishLoadMore()
                rootView.refresh_city.finishRefresh()
                getList(false)
            }
        })
        // Must hold a list before any getList success runs, because the banner code uses
        // bookBannerBean!!.
        bookBannerBean= mutableListOf()
    }

    override fun initData() {
        super.initData()
        getList(listBookType == null)
    }

    // state true dismisses any old loading dialog and shows a new full-screen one, which is
    // dismissed only after a non-null response. The failure callback does nothing.
    private fun getList(state:Boolean){
        if (state) {
            loadDialog?.dismiss()
            loadDialog = LoadDialogFragment()
            loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, com.welsanex.book.R.style.Dialog_FullScreen)
            loadDialog!!.show(childFragmentManager, "")
        }
        RClient.getImpl(activity!!, false).bookIndex(mutableMapOf(), object : ResponseCallBack<BaseBean<BookType>>() {
            override fun success(resultBean: BaseBean<BookType>?) {
                view!!.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refresh_city).finishRefresh()
                if (resultBean!=null){
                    // The first entry feeds the banner, the rest become the category sections
                    // The banner is rebuilt only when the first entry has books. Otherwise
                    // setBanner is not called and the banner keeps its previous items.
                    if (resultBean.list!![0].books!!.size>0){
                        // The list is cleared and refilled in place, so the banner adapter gets
                        // the new books through setList or at creation.
                        bookBannerBean!!.clear()
                        bookBannerBean!!.addAll(resultBean.list!![0].books!!)
                        setBanner()
                    }
                    cityAdapter.clearData()
                    // subList(1, size) skips the banner entry: for a list of 4 entries, entries 1
                    // to 3 are checked, and only those with at least one book are added.
                    for (bookType in resultBean.list!!.subList(1,resultBean.list!!.size)){
                        if (bookType.books!!.size>0){
                            listBookType.add(bookType)
                        }
                    }
                    // The adapter gets listBookType after the non-empty sections have been
                    // appended.
                    cityAdapter.setList(listBookType)
                    if (loadDialog != null) {
                        loadDialog?.dismiss()
                    }
                }
            }
            override fun fail(msg: String?) {

            }
        })
    }
    private fun setBanner() {
        // On the first call, setBanner builds the indicator and the adapter and attaches them to
        // the banner. Later calls only push the refreshed list into the existing adapter.
        if (imageBannerAdapter == null) {
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                    .LayoutParams.WRAP_CONTENT
            )
            // Puts the indicator at the bottom centre of the banner's RelativeLayout parent.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            indicatorView = IndicatorView(activity)
                .setIndicatorColor(
                    ResourcesCompat.getColor(
                        activity!!.resources,
                        com.welsanex.book.R.color.gray, null
                    )
                )
                .setIndicatorSelectorColor(
                    ResourcesCompat.getColor(
                        activity!!.resources,
                        com.welsanex.book.R.color.theme_color, null
                    )
                )
                .setIndicatorStyle(3)
                .setIndicatorSelectedRatio(2F)
                .setParams(layoutParams)
            // 设置指示器

             imageBannerAdapter =
                ImageBannerAdapter(activity!!, bookBannerBean!!, bannerClick)
            fragmentCity_banner!!.setIndicator(indicatorView)
            fragmentCity_banner!!.setAdapter(imageBannerAdapter)
        } else {
            imageBannerAdapter!!.setList(bookBannerBean!!)
        }
        // Clears the banner background on every call, once items are set.
        fragmentCity_banner!!.setBackground(null)
    }

    // position indexes bookBannerBean, so it has to match the list last given to the banner
    // adapter.
    private val bannerClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            val intent = Intent(activity, BookContentActivity::class.java)
            // Both the whole Book and its id are sent to BookContentActivity.
            intent.putExtra("book", bookBannerBean!![position])
            intent.putExtra("id", bookBannerBean!![position].id)
            startActivity(intent)
        }
    }

    private val onRecyclerViewIndexTypeClick= object : OnRecyclerViewIndexTypeClick{
        override fun click(index: Int, position: Int, type: Int) {
            var intent:Intent
            // A "more" tap opens the single-category list. The section index chooses the "sort"
            // value: 0 gives 3, 1 gives 5, 2 gives 6, 3 gives 4 and 4 gives 2. Any other index
            // adds no "sort" extra.
            if (type==OnRecyclerViewIndexTypeClick.TYPE_MORE){
                intent= Intent(activity,ClassificationSingleActivity::class.java)
                when(index){
                    0->{
                        intent.putExtra("sort",3)
                    }
                    1->{
                        intent.putExtra("sort",5)
                    }
                    2->{
                        intent.putExtra("sort",6)
                    }
                    3->{
                        intent.putExtra("sort",4)
                    }
                    4->{
                        intent.putExtra("sort",2)
                    }
                }
                // The title comes from the section's own name, not from a fixed string as in
                // click.
                intent.putExtra("cName",listBookType[index].name)
            }else{
                // Any other type is a book tap: position selects the book inside section index of
                // listBookType.
                val book=listBookType[index].books!![position]
                intent= Intent(activity!!,BookContentActivity::class.java)
                intent.putExtra("book",book)
                intent.putExtra("id",book.id)
            }
            startActivity(intent)
        }

    }
}
