/*
 * Fetches the reading history through loadRecord when the view is built and shows each record as a
 * ReadBookBean row. A tap opens the record at that index through openRecord. mData holds the
 * fetched Book list, while showList hands the adapter a freshly mapped copy. Taps index into
 * mData, so they rely on both lists having the same order and length.
 */
package com.welsanex.book.ui.fragment

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.ReadBookBean
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.ui.adapter.InvitationHistoryAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.ToastUtils

/**
 * Comic reading history (page 0 of FragmentReadRecord). FragmentRecordBook is the novel page and
 * overrides only the handler key, the request and how a row opens the reader.
 * Message 3001 reloads the list, 3002 clears this history on the server through record/del.
 */
open class FragmentRecordCartoon : BaseFragment() {
    /** Sent as "type" to record/del. */
    open val recordType = "comic"
    /**
     * This list is replaced whole on each load or clear, and showList follows at once, so the
     * adapter's rows line up with its indices.
     */
    private var mData: MutableList<Book> = ArrayList()
    private lateinit var mAdapter: InvitationHistoryAdapter

    override fun getLayout(): Int {
        return R.layout.fragment_mine_list
    }

    override fun addHandler(): String {
        return "record_cartoon"
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val rv = rootView.findViewById<RecyclerView>(R.id.mine_rv)
        rv.layoutManager = LinearLayoutManager(activity)
        mAdapter = InvitationHistoryAdapter(requireActivity(), ArrayList(), object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // The range check ignores a tap whose index is not in the current mData.
                if (position in mData.indices) openRecord(mData[position])
            }
        })
        rv.adapter = mAdapter
        getRecordData()
    }

    /**
     * Messages arrive on the main looper through the handler registered under addHandler(). Any
     * what code other than 3001 or 3002 is ignored.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            3001 -> getRecordData()
            3002 -> clearRecord()
        }
    }

    open fun loadRecord(callBack: ResponseCallBack<BaseBean<Book>>) {
        RClient.getImpl(requireActivity(), false).cartoonRecord(LinkedHashMap(), callBack)
    }

    /** Opens the comic reader at the recorded chapter and page. */
    open fun openRecord(book: Book) {
        val intent = Intent(activity, ComicReadActivity::class.java)
        intent.putExtra("comic", book.id)
        intent.putExtra("chapterId", book.chapterId)
        intent.putExtra("index", book.chapter_page)
        startActivity(intent)
    }

    private fun getRecordData() {
        loadRecord(object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                mData = resultBean?.list ?: ArrayList()
                showList()
            }

            override fun fail(msg: String?) {
                // On failure the previous data stays. On the first load that means an empty list
                // with the empty-state text shown.
                showList()
            }
        })
    }

    private fun clearRecord() {
        val map = mutableMapOf<String, Any>("type" to recordType)
        RClient.getImpl(requireActivity()).delStore(map, object : ResponseCallBack<Book>() {
            override fun success(resultBean: Book?) {
                ToastUtils.showMessage(requireActivity(), "清空成功")
                // The local list is emptied only after the server confirms. A failure keeps the
                // rows and shows the server's message, or 清空失败 if there is none.
                mData = ArrayList()
                showList()
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(requireActivity(), msg ?: "清空失败")
            }
        })
    }

    /** The adapter shows ReadBookBean rows, so each record Book is copied into one. */
    private fun showList() {
        // chapter_name is filled from recordName, because the field names differ between the two
        // beans.
        mAdapter.list = mData.map {
            val bean = ReadBookBean()
            bean.id = it.id
            bean.name = it.name
            bean.pic = it.pic
            bean.author = it.author
            bean.chapter_name = it.recordName
            bean.addTime = it.addTime
            bean
        }
        mAdapter.notifyDataSetChanged()
        // This uses view, not rootView, so a callback that lands after the view is destroyed skips
        // the update.
        view?.findViewById<TextView>(R.id.mine_tv_empty)?.visibility =
            if (mData.isEmpty()) View.VISIBLE else View.GONE
    }
}
