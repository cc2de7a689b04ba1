/*
 * Pages through comic/data with the filter chosen by sort. getData sends the filter and page, and
 * on success appends rows or, after a pull, replaces them. It then takes page and pagejs from the
 * answer and decides whether load-more stays on. onRefresh restarts at page 1; onLoadMore asks for
 * the next page unless the last page is reached. Tapping a cover opens CartoonContentActivity with
 * that comic's id.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.adapter.ClassifyInsideAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.utils.ToastUtils

/**
 * The comic counterpart of ClassificationSingleActivity: "cName" is the title, "sort" picks the
 * list with the same codes (1 id, 2 state 1 完结, 3 uptime, 4 state 2 连载, 5 dhits, 6 yhits) from
 * comic/data, shown as a 3-column grid with pull-to-refresh and load-more.
 */
class CartoonSingleActivity : BaseActivity() {
    private lateinit var adapter: ClassifyInsideAdapter
    private lateinit var rv: SCRecyclerView
    private val listBook: MutableList<Book> = ArrayList()
    /**
     * 0, or any value outside 1–6, adds no filter key, so only the page is sent.
     */
    private var sort = 0
    private var page = 1
    /**
     * 0 means the total page count is not yet known, and is treated as "more may follow".
     */
    private var pagejs = 0
    /**
     * Set by a refresh so that the next successful answer clears the old rows before adding new
     * ones; it stays set until a success uses it.
     */
    private var pull_state = false

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        val cName = intent.getStringExtra("cName")
        // A missing title closes the screen; a missing sort defaults to 0.
        if (cName == null) {
            finish()
            return
        }
        sort = intent.getIntExtra("sort", 0)
        findViewById<TextView>(R.id.top_title).text = cName
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        rv = findViewById(R.id.single_rv)
        rv.layoutManager = GridLayoutManager(mActivity, 3)
        adapter = ClassifyInsideAdapter(mActivity, listBook, click)
        rv.adapter = adapter
        rv.setLoadingListener(loadingListener)
        getData()
    }

    private fun getData() {
        // LinkedHashMap keeps insertion order: the filter key first, then the page.
        val map: MutableMap<String, Any> = LinkedHashMap()
        when (sort) {
            1 -> map["sort"] = "id"
            2 -> map["state"] = 1
            3 -> map["sort"] = "uptime"
            4 -> map["state"] = 2
            5 -> map["sort"] = "dhits"
            6 -> map["sort"] = "yhits"
        }
        map["page"] = page
        RClient.getImpl(mActivity, false).cartoonData(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                rv.loadMoreComplete()
                rv.refreshComplete()
                val list = resultBean?.list
                // Clearing only here keeps the old rows visible while a refresh is in flight.
                if (pull_state) {
                    listBook.clear()
                    pull_state = false
                }
                if (list != null) listBook.addAll(list)
                adapter.notifyDataSetChanged()
                findViewById<ImageView>(R.id.no_message).visibility = if (listBook.isEmpty()) View.VISIBLE else View.GONE
                if (resultBean != null) {
                    // The server's page and page count replace the local values.
                    page = resultBean.page
                    pagejs = resultBean.pageJs
                }
                // For example, page 3 of 5 with rows keeps load-more on, page 5 of 5 turns it off,
                // and an empty page turns it off in any case.
                rv.isLoadingMoreEnabled = list != null && list.isNotEmpty() && (pagejs == 0 || page < pagejs)
            }

            override fun fail(msg: String?) {
                rv.loadMoreComplete()
                rv.refreshComplete()
                ToastUtils.showMessage(mActivity, msg ?: "")
            }
        })
    }

    private val click = object : OnRecyclerViewIndexTypeClick {
        override fun click(index: Int, position: Int, type: Int) {
            val intent = Intent(mActivity, CartoonContentActivity::class.java)
            // Only position is used, as an index into listBook.
            intent.putExtra("id", listBook[position].id)
            startActivity(intent)
        }
    }

    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            getData()
        }

        override fun onLoadMore() {
            // With pagejs 5 and page 5 it shows the toast and disables loading; with pagejs 0 it
            // always asks for the next page.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity, "没有更多内容了")
                rv.loadMoreComplete()
                rv.isLoadingMoreEnabled = false
            } else {
                page++
                getData()
            }
        }
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
        }
    }
}
