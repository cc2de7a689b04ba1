/*
 * Shows a paged list of books for one category, with pull-to-refresh and load-more. onCreate reads
 * the category and sort extras, initView wires the list and its adapter, and then getData makes
 * the first request. The loading listener sets page, pagejs and pull_state before each getData
 * call. getData's callback uses the same fields to choose between replacing and appending rows in
 * bookDataBean, and then hands that list to the adapter. The row click reads bookDataBean by
 * position, so the adapter rows and this list must stay in the same order.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.adapter.InsideOtherAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.utils.ToastUtils

class ClassificationSingleActivity : BaseActivity() {
    override fun getStateView(): View {
        return findViewById<View>(R.id.top_view_state)
    }

    private var id_2: Int = 0
    private var pull_state = false
    private var cName: String? = ""
    private lateinit var adapter: InsideOtherAdapter
    private var sort: Int = 0
    var page = 0
    var pagejs = 0
    var total = 0
    private var state = 0
    private var bookDataBean: List<Book>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        // A missing "cid" leaves -1, and getData then sends no "cid" key at all.
        id_2 = intent.getIntExtra("cid", -1)
        cName = intent.getStringExtra("cName")
        sort = intent.getIntExtra("sort", 0)
        state = intent.getIntExtra("state", 0)
        // Only a missing "cName" closes the screen, because the other extras fall back to
        // defaults.
        if (cName == null) {
            finish()
        } else {
            initView()
            getData()
        }
    }

    private fun getData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        if (sort != 0) {
            // Each sort code sets either a "sort" field or a "state" field, so sort=3 sends
            // sort="uptime" and sort=4 sends state=2. Codes outside 1 to 6 add nothing to the
            // request.
            when (sort) {
                1 -> map["sort"] = "id"
                2 -> map["state"] = 1
                3 -> map["sort"] = "uptime"
                4 -> map["state"] = 2
                5 -> map["sort"] = "dhits"
                6 -> map["sort"] = "yhits"
            }
        }
        if (id_2 != -1) {
            map["cid"] = id_2
        }
        // The page is 0 on the first load, 1 after a refresh, and one past the last page the
        // server reported on a load-more.
        map["page"] = page
        RClient.getImpl(mActivity, false).bookData(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                val list: List<Book>? = resultBean!!.getList()
                // Both spinners are stopped here, because this callback does not track whether a
                // refresh or a load-more started the request.
                findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.single_rv).refreshComplete()
                if (list == null || list.size == 0) {
                    findViewById<SCRecyclerView>(R.id.single_rv).isLoadingMoreEnabled = false
                    // A later page that comes back empty only ends the list; the rows shown so far
                    // stay. A first page or a refresh with nothing shows the empty picture alone.
                    if (!pull_state && bookDataBean!!.isNotEmpty()) return
                    if (pull_state) adapter.setList(ArrayList())
                    pull_state = false
                    findViewById<ImageView>(R.id.no_message).visibility = View.VISIBLE
                    findViewById<SCRecyclerView>(R.id.single_rv).isPullRefreshEnabled = false
                    return
                }
                // After a refresh the returned list replaces the old rows. Otherwise the new rows
                // are appended to the rows already loaded.
                if (pull_state) {
                    bookDataBean = list
                    pull_state = false
                } else {
                    (bookDataBean!! as MutableList<Book>).addAll(list)
                }
                // The adapter gets the whole accumulated list each time, not just the new page.
                adapter.setList(bookDataBean!! as MutableList<Book>)
                page = resultBean.getPage()
                total = resultBean.getTotal()
                pagejs = resultBean.getPageJs()
                // A pagejs of 0 is treated as an unknown page count, so load-more stays on. For
                // example, page 2 of 5 keeps it on, and page 5 of 5 turns it off.
                if (pagejs == 0 || page < pagejs) {
                    findViewById<SCRecyclerView>(R.id.single_rv).isLoadingMoreEnabled = true
                } else {
                    findViewById<SCRecyclerView>(R.id.single_rv).isLoadingMoreEnabled = false
                }
            }

            override fun fail(msg: String?) {
                // A failed page is asked for again by the next load-more.
                findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.single_rv).refreshComplete()
                // A failed refresh leaves page at 1 and pull_state still true, so the next
                // successful response still replaces the rows.
                if (!pull_state) page--
            }
        })
    }

    /**
     * The position is used directly as an index into bookDataBean. The book's id and the whole
     * Book are both passed to BookContentActivity.
     */
    private var click = object : OnRecyclerViewIndexTypeClick{
        override fun click(index: Int, position: Int, type: Int) {
            val intent = Intent(mActivity, BookContentActivity::class.java)
            intent.putExtra("id", bookDataBean!![position].id)
            intent.putExtra("book", bookDataBean!![position])
            startActivity(intent)
        }

    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).setText(cName)
        val layoutManager = LinearLayoutManager(mActivity)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        findViewById<SCRecyclerView>(R.id.single_rv).setLoadingListener(loadingListener)
        findViewById<SCRecyclerView>(R.id.single_rv).setPullRefreshEnabled(true)
        findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(true)
        findViewById<SCRecyclerView>(R.id.single_rv).setItemViewCacheSize(200)
        findViewById<SCRecyclerView>(R.id.single_rv).setHasFixedSize(true)
        findViewById<SCRecyclerView>(R.id.single_rv).setNestedScrollingEnabled(false)
        findViewById<SCRecyclerView>(R.id.single_rv).layoutManager = layoutManager
        // The adapter starts with no data, and getData fills it through setList.
        adapter = InsideOtherAdapter(mActivity, null, 0, click)
        findViewById<SCRecyclerView>(R.id.single_rv).layoutManager = layoutManager
        findViewById<SCRecyclerView>(R.id.single_rv).adapter = adapter
        // This list must exist before getData runs, because the success callback dereferences it
        // with !!.
        bookDataBean = ArrayList<Book>()
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
    }

    /**
     * 下拉刷新、上拉加载 监听
     */
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Resetting pagejs to 0 keeps the onLoadMore limit check from blocking once the list
            // has been reloaded from page 1.
            page = 1
            pagejs=0
            pull_state = true
            getData()
        }

        override fun onLoadMore() {
            // With page 5 and pagejs 5, this shows the no-more-content toast and turns load-more
            // off without a request.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(getApplicationContext(), "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.single_rv).isLoadingMoreEnabled = false
            } else {
                // The page is increased before the request, and fail decreases it again.
                page++
                getData()
            }
        }
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            com.welsanex.book.R.id.top_back -> {
                finish()
            }
        }

    }


}
