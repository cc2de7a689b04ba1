/*
 * Runs a search for a term, shows the matches in a vertical list and opens a detail screen when a
 * row is tapped. The term and type arrive as intent extras, and a non-empty term is placed in the
 * field and searched at once. sendMessage records the term, builds the request parameters and
 * picks the novel or comic request by mType. Each success callback replaces bookDataBean and calls
 * setResultData, and row taps read that same bookDataBean by position.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager

import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.ui.adapter.SearchResultAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.StatusBarUtil
import com.welsanex.book.R
import kotlinx.android.synthetic.main.activity_search_result.*

class SearchResultActivity : BaseActivity() {

    // Holds the latest successful response; when two requests overlap, the callback that arrives
    // last decides what is shown and what taps open.
    private var bookDataBean
        : BaseBean<Book> = BaseBean()
    private lateinit var adapter: SearchResultAdapter
    private var mType = 0
    override fun getStateView(): View {
        return findViewById(com.welsanex.book.R.id.searchResult_view_top)
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.search_iv_back -> {
                finish()
            }
            R.id.search_tv_search -> {
                val txt = search_et.text.toString()
                // Only this button path passes saveIt as true; blank text sends nothing.
                if (txt != "") sendMessage(txt, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.welsanex.book.R.layout.activity_search_result)

        StatusBarUtil.StatusBarLightMode(mActivity)
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        // Type 1 opens BookContentActivity with the id and the whole Book; any other type opens
        // CartoonContentActivity with only the id.
        adapter = SearchResultAdapter(this, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                val intent = if (mType == 1) Intent(
                    mActivity,
                    BookContentActivity::class.java
                ).apply {
                    this.putExtra("id", bookDataBean.list!![position].id)
                    this.putExtra("book", bookDataBean.list!![position])
                } else Intent(mActivity, CartoonContentActivity::class.java).apply {
                    this.putExtra("id", bookDataBean.list!![position].id)
                }
                startActivity(intent)
            }
        })
        searchResult_rv.layoutManager = manager
        searchResult_rv.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(this, 10f),
                true
            )
        )
        searchResult_rv.adapter = adapter
        search_tv_search.setOnClickListener(MyClick())
        search_iv_back.setOnClickListener(MyClick())
        search_layout_et.background = QUtils.getGradientDrawable(this, 8, com.welsanex.book.R.color.search_et)
        search_et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == 0 && event != null)) {
                sendMessage(search_et.text.toString(), false)
                true
            } else {
                false
            }
        }
        val key = intent.getStringExtra("key")
        // Defaults to 0 when the extra is missing, which happens when the search screen was
        // started with an empty term.
        mType = intent.getIntExtra("type", 0)

        search_type.text = if (mType == 1) "小说" else "漫画"

        // A missing or empty key leaves the field blank and makes no request.
        if (key != null) {
            if (key.isNotEmpty()) {
                search_et.setText(key)
                sendMessage(search_et.text.toString(), false)
            }
        }

    }

    // Every term is passed to CatchUtils.addSearchKey, so the search screen's history includes it
    // when it reloads. Results are requested sorted by hits; a type other than 0 or 1 records the
    // term but sends no request.
    private fun sendMessage(key: String, saveIt: Boolean) {

        // Result code 123 tells the search screen to reload its history
        if (saveIt) setResult(123)
        CatchUtils.addSearchKey(key)
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["key"] = key
        params["sort"] = "hits"
        if (mType == 1) {
            getNovelData(params)
        } else if (mType == 0) {
            getComicData(params)
        }

    }

    private fun getNovelData(map: Map<String, Any>) {
        RClient.getImpl(mActivity).bookData(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                bookDataBean = resultBean!!
                setResultData()
            }

            // A failure leaves the previous results and views unchanged.
            override fun fail(msg: String?) {

            }
        })
    }

    private fun getComicData(map: Map<String, Any>) {
        RClient.getImpl(mActivity).cartoonData(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                bookDataBean = resultBean!!
                setResultData()
            }

            override fun fail(msg: String?) {

            }
        })
    }

    // With an empty list, the adapter keeps its old rows and only visibility changes, so
    // no_message is shown instead of the list.
    private fun setResultData() {
        if (bookDataBean.list!!.size > 0) {
            adapter.setList(bookDataBean.list!!)
            no_message.visibility = View.GONE
            searchResult_rv.visibility = View.VISIBLE
        } else {
            no_message.visibility = View.VISIBLE
            searchResult_rv.visibility = View.GONE
        }
    }
}
