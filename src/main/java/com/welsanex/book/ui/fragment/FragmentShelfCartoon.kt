/*
 * Shows the logged-in user's comic shelf as a paged, pull-to-refresh list, lets the user
 * multi-select entries and delete them, and opens the comic reader when an entry is tapped.
 * initView sets up the list, adapter, click and refresh listeners, then calls getShelfData. That
 * either requests one page from the server or, when nobody is logged in, shows a placeholder. Each
 * reply updates mData, hands it to the adapter, records page and pagejs to decide whether
 * load-more stays on, and reports the item count to the handler stored under "shelf". Handler
 * messages 1000 and 1001 reset the list or switch selection mode, and both deleting and returning
 * from the reader reload from page 1.
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.ui.adapter.ShelfCartoonAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class FragmentShelfCartoon : BaseFragment() {
    /**
     * A value of 1 means selection mode, where taps toggle items and the bottom bar shows. Any
     * other value means taps open the reader. Message 1001 sets it and cancelMode resets it to 0.
     */
    private var mode = 0
    var page = 0
    var total = 0
    /**
     * Page count taken from the server's pageJs. While it is 0 the end-of-data test is skipped, so
     * load-more keeps requesting the next page.
     */
    var pagejs = 0

    private var pageInit = false
    /**
     * Items loaded so far, across all pages, in list order. The tap handler indexes it by adapter
     * position, so it must stay in step with what the adapter shows.
     */
    private lateinit var mData: MutableList<Book>
    private lateinit var mAdapter: ShelfCartoonAdapter
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun getLayout(): Int {
        return com.welsanex.book.R.layout.fragment_shelf
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.shelf_tv_all -> mAdapter.chooseAll()
            R.id.shelf_tv_delete -> {
                val deleteList: MutableList<Book> = mAdapter.getDeleteList()
                if (deleteList.size == 0) {
                    return
                }
                // Joins the selected ids with commas and then cuts the final comma. For example,
                // ids 3, 7 and 9 give "3,7,9," and then "3,7,9". The empty-list return above
                // guarantees there is a comma to cut.
                val stringBuffer = StringBuffer("")
                var i = 0
                val size = deleteList.size
                while (i < size) {
                    stringBuffer.append(deleteList[i].id)
                    stringBuffer.append(",")
                    i++
                }
                stringBuffer.delete(stringBuffer.length - 1, stringBuffer.length)
                val map = mutableMapOf<String, Any>()
                map["type"] = "comic"
                map["ids"] = stringBuffer.toString()
                // On success the fragment leaves selection mode, reloads from page 1 and sends
                // message 1005 with arg1 = 1 to the "shelf" handler. On failure it only leaves
                // selection mode and keeps the current list.
                RClient.getImpl(activity!!).shelfDel(map, object : ResponseCallBack<Any>() {
                    override fun success(resultBean: Any?) {
                        Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        cancelMode()
                        mData.clear()
                        page = 1
                        getShelfData()

                        var msg = Message.obtain()
                        msg.what = 1005
                        msg.arg1 = 1
                        // Throws if no handler is registered under "shelf".
                        QUtils.getHandlers()["shelf"]!!.sendMessage(msg)
                    }

                    override fun fail(msg: String?) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        cancelMode()
                    }

                })
            }
            R.id.shelf_default -> {
                getShelfData()
            }
        }
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            // Replaces mData with a new list, empties the adapter, and reloads page 1. pagejs is
            // set back to 0 so load-more is not blocked until the new page count arrives.
            1000 -> {
                println("刷新漫画书架信息   +++++         ")
                mData = ArrayList()
                page = 1
                pagejs = 0
                mAdapter.notifyDataSetChanged()
                mAdapter.setMList(ArrayList())
                getShelfData()
            }
            1001 -> {
                println("设置显示模式 ")
                // arg1 carries the new mode. The bottom bar and the adapter's selection state both
                // follow it.
                mode = msg.arg1
                showOrHideBottom()
                mAdapter.setMode(mode == 1)
            }
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).layoutManager = linearLayoutManager
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(context!!, 5f), true
            )
        )
        mData = ArrayList()
        // The adapter starts with an empty list. mData is only handed to it once a reply contains
        // at least one item.
        mAdapter = ShelfCartoonAdapter(activity!!, ArrayList(), updateShelfClick())
        rootView.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).adapter = mAdapter
        rootView.findViewById<TextView>(com.welsanex.book.R.id.shelf_tv_all)
            .setOnClickListener(MyClick())
        rootView.findViewById<TextView>(com.welsanex.book.R.id.shelf_tv_delete)
            .setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default)
            .setOnClickListener(MyClick())
        // Pull-to-refresh resets paging and clears mData before reloading. Both refresh indicators
        // are stopped at once, not when the reply arrives.
        rootView.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).setOnRefreshListener {
            page = 1
            pagejs = 0
            mData.clear()
            rootView.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).finishLoadMore()
            rootView.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).finishRefresh()
            getShelfData()
        }
        // page holds the last page the server confirmed. With pagejs 3 and page 3 the user gets a
        // toast and load-more is turned off. With page 2 the page is raised to 3 and requested.
        rootView.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).setOnLoadMoreListener { refreshLayout ->
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(context!!, "没有更多数据了")
                refreshLayout.finishLoadMore()
                refreshLayout.setEnableLoadMore(false)
            } else {
                page++
                getShelfData()
            }
        }
        // On a new fragment page is still 0, so the first request sends page 0.
        getShelfData()
    }


    /**
     * Taps in selection mode toggle the item in the adapter. Otherwise they open ComicReadActivity
     * with the comic id, chapterId and chapter_page. Request code 2003 makes onActivityResult
     * reload the shelf when the reader returns.
     */
    fun updateShelfClick(): OnRecyclerViewClickListener {
        return object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                if (mode == 1) {
                    mAdapter.choose(position)
                } else {
                    println("章节ID: ${mData[position].id}")
                    var intent = Intent(context, ComicReadActivity::class.java)
                    intent.putExtra("comic", mData[position].id)
                    intent.putExtra("chapterId", mData[position].chapterId)
                    intent.putExtra("index", mData[position].chapter_page)
                    startActivityForResult(intent, 2003)
                }
            }
        }
    }


    /**
     * With no login no request is made. The placeholder image is shown and the list is hidden,
     * while mData and the paging fields stay as they were.
     */
    private fun getShelfData() {
        if (QUtils.getUser().isLogin) {
            sendShelfMessage()
        } else {
            var shelf_default = rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default)
            shelf_default.visibility = View.VISIBLE
            rootView!!.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).visibility = View.GONE
        }
    }

    private fun sendShelfMessage() {
        // Requests 10 items per page, using whatever page the caller has just set.
        var params = mutableMapOf<String, Any>(
            "page" to page,
            "size" to 10
        )
        RClient.getImpl(mActivity!!, false).cartoonShelf(params, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                rootView!!.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).finishLoadMore()
                // A page-1 response replaces mData and later pages are appended, so overlapping
                // reloads do not repeat items. A null body or list throws here.
                if (resultBean!!.page <= 1) mData.clear()
                mData.addAll(resultBean.list!!)
                // If the merged list has items, the list is shown and the server's page, total and
                // page count are adopted. For example, page 2 with pageJs 2 turns load-more off.
                // If the list is empty, the placeholder is shown and the paging fields are not
                // updated.
                if (mData.size > 0) {
                    mAdapter.setListData(mData)
                    mAdapter.notifyDataSetChanged()
                    rootView!!.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).visibility = View.VISIBLE
                    rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default).visibility = View.GONE
                    page = resultBean.page
                    total = resultBean.total
                    pagejs = resultBean.pageJs
                    if (pagejs != 0 && page >= pagejs) {
                        rootView!!.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).setEnableLoadMore(false)
                    } else {
                        rootView!!.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).setEnableLoadMore(true)
                    }
                    rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default).visibility = View.GONE
                } else {
                    rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default).visibility = View.VISIBLE
                    rootView!!.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).visibility = View.GONE
                }
                // The shelf size is always reported to the "shelf" handler as message 1006, even
                // when it is 0.
                var msg = Message.obtain()
                msg.what = 1006
                msg.arg1 = mData.size
                QUtils.getHandlers()["shelf"]!!.sendMessage(msg)

            }

            // On failure the placeholder ends up visible and the list hidden, and the next load
            // starts again from the first page.
            override fun fail(msg: String?) {
                rootView!!.findViewById<SmartRefreshLayout>(com.welsanex.book.R.id.refreshLayout).finishLoadMore()
                page = 0
                rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default).visibility = View.GONE

                rootView!!.findViewById<ImageView>(com.welsanex.book.R.id.shelf_default).visibility = View.VISIBLE
                rootView!!.findViewById<RecyclerView>(com.welsanex.book.R.id.recyclerview).visibility = View.GONE
            }

        })
    }

    /**
     * Mode 1 shows the bottom bar, which holds the select-all and delete buttons. Any other mode
     * hides it.
     */
    private fun showOrHideBottom() {
        if (mode == 1) {
            rootView!!.findViewById<ConstraintLayout>(com.welsanex.book.R.id.shelf_layout_bottom).visibility = View.VISIBLE
        } else {
            rootView!!.findViewById<ConstraintLayout>(com.welsanex.book.R.id.shelf_layout_bottom).visibility = View.GONE
        }
    }

    /**
     * Returns to normal mode, tells the adapter to leave selection mode, and sends message 1002 to
     * the "shelf" handler.
     */
    private fun cancelMode() {
        mode = 0
        showOrHideBottom()
        mAdapter.setMode(mode == 1)
        QUtils.getHandlers()["shelf"]!!.sendEmptyMessage(
            1002
        )
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Logger.i("setUserVisibleHint", "当前可见状态" + isVisibleToUser)
    }

    override fun addHandler(): String {
        return "shelf_cartoon"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back from the reader reloads page 1 without clearing mData first. The page-1
        // branch in the success handler then replaces the list.
        if (requestCode == 2003) {
            println("漫画书架返回....更新书架数据.")
            page = 1
            getShelfData()
        }
    }

}
