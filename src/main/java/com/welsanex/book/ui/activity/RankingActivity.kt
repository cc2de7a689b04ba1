/*
 * Builds one tab per ranking in code, and each tab's click carries its index into rankings. choose
 * marks that tab, resets paging and calls getData, whose callback either replaces or extends
 * listBook and then redraws the list. Pull-to-refresh restarts at page 1 and load-more asks for
 * the next page, so page, pagejs and pull_state are state shared by choose, getData and the
 * loading listener. The count on each row comes from countOf, which reads the currently chosen
 * tab.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

/**
 * Rankings of novels ("type" "book", book/data) or comics ("type" "cartoon", comic/data): one tab
 * per hit count that Book's SORT_* constants name, each listing the works by that count, highest
 * first, as the server sorts them. A tap opens the detail page with "id".
 */
class RankingActivity : BaseActivity() {
    /**
     * Each pair is a tab label and the value sent as "sort"; tab i in tabs shows pair i, and
     * current indexes this list.
     */
    private val rankings = listOf(
        "总榜" to Book.SORT_HITS,
        "月榜" to Book.SORT_HITS_Y,
        "周榜" to Book.SORT_HITS_W,
        "日榜" to Book.SORT_HITS_D,
        "收藏榜" to Book.SORT_SHITS
    )
    private val tabs = ArrayList<TextView>()
    /**
     * Rows of every page loaded for the current tab, in arrival order; it is cleared only when a
     * reply is accepted while pull_state is set.
     */
    private val listBook: MutableList<Book> = ArrayList()
    private lateinit var adapter: RankingAdapter
    private lateinit var rv: SCRecyclerView
    /**
     * The intent's "type": only "cartoon" switches the title, the endpoint and the detail page,
     * and any other value or none means novels.
     */
    private var mType: String? = ""
    private var current = 0
    /**
     * page is the page last asked for, then overwritten by the page the server reports; pagejs is
     * the server's page count, where 0 means not yet known, which keeps load-more open.
     */
    private var page = 1
    private var pagejs = 0
    /**
     * While true, the next accepted reply replaces listBook instead of appending to it.
     */
    private var pull_state = true

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        mType = intent.getStringExtra("type")
        findViewById<TextView>(R.id.top_title).text = if (mType == "cartoon") "漫画排行榜" else "小说排行榜"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        val tabLayout = findViewById<LinearLayout>(R.id.ranking_tabs)
        for (i in rankings.indices) {
            val tab = TextView(this)
            tab.text = rankings[i].first
            tab.gravity = Gravity.CENTER
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tab.setPadding(0, QUtils.dip2px(this, 10f), 0, QUtils.dip2px(this, 10f))
            // The index given here comes back to click as position.
            tab.setOnClickListener(MyClick(i))
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabLayout.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            tabs.add(tab)
        }
        rv = findViewById(R.id.ranking_rv)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = RankingAdapter()
        rv.adapter = adapter
        rv.setLoadingListener(loadingListener)
        choose(0)
    }

    private fun choose(index: Int) {
        current = index
        for (i in tabs.indices) {
            // The chosen tab gets the first color and every other tab the second.
            tabs[i].setTextColor(if (i == index) 0xFFE8554E.toInt() else 0xFF666666.toInt())
        }
        // Starts the list over: page 1, page count unknown, and the reply will replace the old
        // rows.
        page = 1
        pagejs = 0
        pull_state = true
        getData()
    }

    private fun getData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["sort"] = rankings[current].second
        map["page"] = page
        // Captured at send time, so the reply can be checked against the tab that is chosen when
        // it arrives.
        val sort = rankings[current].second
        val callBack = object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                // Both spinners stop first, even for a reply that is then dropped.
                rv.loadMoreComplete()
                rv.refreshComplete()
                // A reply for a tab that is no longer chosen is dropped.
                if (sort != rankings[current].second) return
                val list = resultBean?.list
                // The clear waits for an accepted reply, so the old rows stay on screen until the
                // new tab's first page arrives.
                if (pull_state) {
                    listBook.clear()
                    pull_state = false
                }
                if (list != null) listBook.addAll(list)
                adapter.notifyDataSetChanged()
                findViewById<View>(R.id.no_message).visibility = if (listBook.isEmpty()) View.VISIBLE else View.GONE
                if (resultBean != null) {
                    page = resultBean.page
                    pagejs = resultBean.pageJs
                }
                // Load-more stays on only while the last page had rows and more may follow: page 2
                // of pagejs 5 keeps it on, page 5 of 5 or an empty page turns it off, and pagejs 0
                // keeps it on.
                rv.isLoadingMoreEnabled = list != null && list.isNotEmpty() && (pagejs == 0 || page < pagejs)
            }

            override fun fail(msg: String?) {
                rv.loadMoreComplete()
                rv.refreshComplete()
                ToastUtils.showMessage(mActivity, msg ?: "")
            }
        }
        if (mType == "cartoon") {
            RClient.getImpl(mActivity, false).cartoonData(map, callBack)
        } else {
            RClient.getImpl(mActivity, false).bookData(map, callBack)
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
            // Once the page count is known and reached, no request is made and load-more is
            // switched off; otherwise page moves on by one and the reply is appended.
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

    // The count the chosen ranking is ordered by.
    private fun countOf(book: Book): String {
        // Picks the field that matches the chosen tab's sort, so the labels change with the tab; a
        // sort not listed falls back to hits.
        return when (rankings[current].second) {
            Book.SORT_HITS_Y -> book.hitsY + "人气"
            Book.SORT_HITS_W -> book.hitsZ + "人气"
            Book.SORT_HITS_D -> book.hitsD + "人气"
            Book.SORT_SHITS -> book.hitsS + "收藏"
            else -> book.hits + "人气"
        }
    }

    private fun open(position: Int) {
        val book = listBook[position]
        // Comics get only "id"; novels also get the whole Book as "book".
        val intent = if (mType == "cartoon") Intent(mActivity, CartoonContentActivity::class.java)
        else Intent(mActivity, BookContentActivity::class.java).putExtra("book", book)
        intent.putExtra("id", book.id)
        startActivity(intent)
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            else -> if (position != current) choose(position)
        }
    }

    private inner class RankingAdapter : RecyclerView.Adapter<RankingAdapter.Holder>() {
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvIndex: TextView = itemView.findViewById(R.id.itemRanking_tv_index)
            val ivIcon: ImageView = itemView.findViewById(R.id.itemRanking_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.itemRanking_tv_name)
            val tvAuthor: TextView = itemView.findViewById(R.id.itemRanking_tv_author)
            val tvHits: TextView = itemView.findViewById(R.id.itemRanking_tv_hits)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(mActivity).inflate(R.layout.item_ranking, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val book = listBook[position]
            // Ranks are 1-based: the first row shows 1.
            holder.tvIndex.text = (position + 1).toString()
            QUtils.loadImage(holder.ivIcon, book.pic, GlideRoundedCornersTransform(mActivity, 4f, GlideRoundedCornersTransform.CornerType.ALL))
            holder.tvName.text = book.name
            holder.tvAuthor.text = book.author
            holder.tvHits.text = countOf(book)
            // The position captured at bind time is used as an index into listBook.
            holder.itemView.setOnClickListener { open(position) }
        }

        override fun getItemCount(): Int = listBook.size
    }
}
