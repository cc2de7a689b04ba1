/*
 * Shows the comic home screen: a banner carousel at the top and a vertical list of comic sections
 * below it, both filled from one comicIndex request. initView sets up the list adapter,
 * pull-to-refresh and the shortcut tiles, and then initData calls getList. getList shows a loading
 * dialog only when its flag is true. In the response, the first BookType supplies the banner books
 * and the remaining non-empty ones become list sections in listCartoonType, which the adapter and
 * the click handlers read by index. Tile, section, comic and banner clicks each start an activity,
 * with extras that say what to show.
 */
package com.welsanex.book.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.ui.activity.CartoonContentActivity
import com.welsanex.book.ui.activity.CartoonSingleActivity
import com.welsanex.book.ui.activity.ClassificationAllActivity
import com.welsanex.book.ui.activity.RankingActivity
import com.welsanex.book.ui.adapter.CartoonAdapter
import com.welsanex.book.ui.adapter.ImageBannerAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.ui.view.LoadDialogFragment
import com.welsanex.book.utils.QUtils
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.to.aboomy.pager2banner.IndicatorView
import kotlinx.android.synthetic.main.fragment_city_cartoon.view.*

class FragmentCityCartoon : BaseFragment() {
    // Created on the first setBanner call and reused afterwards, so a refresh only hands it the
    // refilled list.
    private var imageBannerAdapter: ImageBannerAdapter? = null
    // Holds the dialog currently shown by getList, so a later call can dismiss it before showing a
    // new one.
    private var loadDialog: DialogFragment? = null
    // Assigned in initView, so getList's success callback relies on initView having run first.
    private lateinit var cartoonAdapter: CartoonAdapter
    private var indicatorView: IndicatorView? = null
    // The same list instance is handed to ImageBannerAdapter and read by bannerClick, so it is
    // refilled in place rather than replaced.
    private var bookBannerBean: MutableList<Book>? = null

    // No message handling beyond the base class.
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)

    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // The adapter keeps a reference to listCartoonType and reports clicks through
        // onRecyclerViewIndexTypeClick.
        cartoonAdapter = CartoonAdapter(activity, listCartoonType, onRecyclerViewIndexTypeClick)
        cartoonAdapter.moduleType = "comic"
        rootView.fragment_cartoon_rv.adapter = cartoonAdapter
        val mLayoutManager = LinearLayoutManager(activity)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        rootView.fragment_cartoon_rv.layoutManager = mLayoutManager
        // Row spacing of 20dp, converted to pixels for the decoration.
        rootView.fragment_cartoon_rv.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    activity!!, 20f
                ), true
            )
        )
        rootView.refresh_city.setEnableLoadMore(false)
        rootView.refresh_city.setOnRefreshListener(object : com.scwang.smart.refresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The refresh animation is closed at once, and the reload runs without the loading
                // dialog.
                rootView.refresh_city.finishLoadMore()
                rootView.refresh_city.finishRefresh()
                getList(false)
            }
        })
        // These two tiles use MyClick with no number; click() tells them apart by view id alone.
        rootView.fragment_iv_classify.setOnClickListener(MyClick())
        rootView.fragment_iv_ranking.setOnClickListener(MyClick())
        // The number given to MyClick arrives in click() as position and is passed on as the "sort"
        // extra.
        rootView.fragment_iv_new_cartoon.setOnClickListener(MyClick(1))
        rootView.fragment_iv_end.setOnClickListener(MyClick(2))
        rootView.fragment_iv_recommend.setOnClickListener(MyClick(3))
        // Starts the banner list empty; getList fills it.
        bookBannerBean = ArrayList()
    }

    override fun initData() {
        super.initData()
        // The loading dialog is requested only when listCartoonType is null; pull-to-refresh
        // always passes false.
        getList(listCartoonType == null)
    }


    //获取数据列表
    private fun getList(state: Boolean) {
        // Any earlier dialog is dismissed first, so two loading dialogs do not stack.
        if (state) {
            loadDialog?.dismiss()
            loadDialog = LoadDialogFragment()
            loadDialog?.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
            loadDialog?.show(childFragmentManager, "")
        }
        // The request is sent with an empty parameter map.
        val map: MutableMap<String, Any> = mutableMapOf()
        RClient.getImpl(activity!!, false).comicIndex(map, object : ResponseCallBack<BaseBean<BookType>>() {
                override fun success(resultBean: BaseBean<BookType>?) {
                    // Success assumes the fragment still has its view.
                    view!!.refresh_city.finishRefresh()
                    if (resultBean != null) {
                        // Element 0 of the response is the banner group. For example, with six
                        // BookTypes, element 0 feeds the banner and elements 1 to 5 are section
                        // candidates.
                        resultBean.list!![0].books!!.let {
                            if (it.isNotEmpty()) {
                                // Cleared and refilled in place, because the banner adapter holds
                                // this same instance.
                                bookBannerBean!!.clear()
                                bookBannerBean!!.addAll(resultBean.list!![0].books!!)
                                setBanner()
                            }
                        }
                        cartoonAdapter.clearData()
                        // subList(1, size) skips the banner group; with only one group it is empty
                        // and no sections are added.
                        for (bean in resultBean.list!!.subList(1, resultBean.list!!.size)) {
                            // Sections with no books are skipped, so a section's index in
                            // listCartoonType can be lower than its place in the response.
                            if (bean.books!!.isNotEmpty()) {
                                listCartoonType!!.add(bean)
                            }
                        }

                        cartoonAdapter.setList(listCartoonType)
                        // The dialog is dismissed only after a non-null response has been applied.
                        if (loadDialog != null) {
                            loadDialog?.dismiss()
                        }
                    }
                }

                override fun fail(msg: String?) {}
            })
    }

    /**
     * 设置轮播图
     */
    private fun setBanner() {
        // The first call builds the indicator and the adapter; later calls only pass the refilled
        // list to the existing adapter.
        if (imageBannerAdapter == null) {
            //底部指示器相关属性
            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // Places the indicator centred along the bottom edge of the banner.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            indicatorView = IndicatorView(activity)
                .setIndicatorColor(ResourcesCompat.getColor(activity!!.resources,R.color.gray,null))
                .setIndicatorSelectorColor(ResourcesCompat.getColor(activity!!.resources,R.color.theme_color,null))
                .setIndicatorStyle(3)
                .setIndicatorSelectedRatio(2f)
                .setParams(lp)

            imageBannerAdapter = ImageBannerAdapter(activity!!, bookBannerBean!!, bannerClick)


            view!!.fragment_cartoon_banner.setIndicator(indicatorView!!)
            with(view!!.fragment_cartoon_banner) {
                setAdapter(imageBannerAdapter)
            }
        } else {
            imageBannerAdapter!!.setList(bookBannerBean!!)
        }
    }


    // Routes by view id; position matters only for the three tiles built with MyClick(1..3).
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.fragment_iv_classify -> {
                val intent = Intent(context, ClassificationAllActivity::class.java)
                intent.putExtra("type", "cartoon")
                startActivity(intent)
            }
            com.welsanex.book.R.id.fragment_iv_ranking -> {
                val intent = Intent(context, RankingActivity::class.java)
                intent.putExtra("type", "cartoon")
                startActivity(intent)
            }
            // The three tiles share one screen. The position from MyClick(1..3) chooses both the "sort"
            // extra and the cName title.
            com.welsanex.book.R.id.fragment_iv_new_cartoon, com.welsanex.book.R.id.fragment_iv_end, com.welsanex.book.R.id.fragment_iv_recommend -> {
                val intent = Intent(context, CartoonSingleActivity::class.java)
                intent.putExtra("sort", position)
                // A position outside 1 to 3 still sends "sort" but no cName.
                when (position) {
                    1 -> {
                        intent.putExtra("cName", "新漫")
                    }
                    2 -> {
                        intent.putExtra("cName", "完结")
                    }
                    3 -> {
                        intent.putExtra("cName", "推荐")
                    }
                }
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on RESULT_OK. Request 100 does nothing, and 2004 reloads the WebView with id
        // newWeb_web found under rootView.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {

                }
                2004 -> {
                    rootView!!.findViewById<WebView>(R.id.newWeb_web).reload()
                }
            }
        }
    }

    // index is a section's position in listCartoonType, and position is a book within that
    // section's books.
    private var onRecyclerViewIndexTypeClick = object : OnRecyclerViewIndexTypeClick {
        override fun click(index: Int, position: Int, type: Int) {
            // Type 1 is a section click. The section index is mapped to a sort value (0→3, 1→4,
            // 2→5, 3→6, 4→2), and any other index sends 0. Every other type opens a single comic,
            // with the id of the comic at position sent as "id".
            if (type == OnRecyclerViewIndexTypeClick.TYPE_MORE) {
                var sort = 0
                when (index) {
                    0 -> {
                        sort = 3
                    }
                    1 -> {
                        sort = 4
                    }
                    2 -> {
                        sort = 5
                    }
                    3 -> {
                        sort = 6
                    }
                    4 -> {
                        sort = 2
                    }
                }
                val intent = Intent(context, CartoonSingleActivity::class.java)
                intent.putExtra("sort", sort)
                // The title passed on is the clicked section's own name.
                intent.putExtra("cName", listCartoonType!![index].name)
                startActivity(intent)
            } else {
                val intent = Intent(context!!, CartoonContentActivity::class.java)
                intent.putExtra("id", listCartoonType!![index].books!![position].id)
                startActivity(intent)
            }
        }
    }


    /**
     * banner点击事件
     */
    private var bannerClick = object : OnRecyclerViewClickListener {
        // position indexes bookBannerBean, the list the banner displays.
        override fun click(position: Int) {
            val intent = Intent(activity, CartoonContentActivity::class.java)
            intent.putExtra("id", bookBannerBean!![position].id)
            startActivity(intent)
        }
    }


    // Starts as an empty list and grows in getList's success callback; the adapter and the section
    // click handler both read it.
    private var listCartoonType: MutableList<BookType>? = ArrayList()


    override fun getLayout(): Int {
        return R.layout.fragment_city_cartoon
    }

    // Key string handed to the base class for this fragment.
    override fun addHandler(): String {
        return "city_cartoon"
    }
}
