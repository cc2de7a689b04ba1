/*
 * Loads the purchase records for buyType once the view is built and lists them with
 * BuyRecordAdapter. The adapter shares mData, so the callback clears and refills that list in
 * place and then notifies the adapter. An empty result or a failed request shows the empty-state
 * text.
 */
package com.welsanex.book.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.adapter.BuyRecordAdapter
import com.welsanex.book.ui.base.BaseFragment

/**
 * Comic purchase records (page 0 of BuyRecordActivity) from buy/index with type "comic";
 * FragmentBuyBook asks for type "book". Each row shows the title, the chapters bought and the
 * coins spent.
 */
open class FragmentBuyCartoon : BaseFragment() {
    /** Sent as "type" to buy/index. */
    open val buyType = "comic"
    /**
     * The adapter is given this same list object, so the list must be changed in place rather than
     * replaced.
     */
    private val mData: MutableList<Book> = ArrayList()
    private lateinit var mAdapter: BuyRecordAdapter

    override fun getLayout(): Int {
        return R.layout.fragment_mine_list
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val rv = rootView.findViewById<RecyclerView>(R.id.mine_rv)
        rv.layoutManager = LinearLayoutManager(activity)
        mAdapter = BuyRecordAdapter(requireActivity(), mData, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
            }
        })
        rv.adapter = mAdapter
        // The request starts only after mAdapter is assigned, because the callback writes to mData
        // and notifies the adapter.
        getBuyData()
    }

    private fun getBuyData() {
        val map = mutableMapOf<String, Any>("type" to buyType)
        RClient.getImpl(requireActivity(), false).getBuyRecord(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                mData.clear()
                mData.addAll(resultBean?.list ?: ArrayList())
                mAdapter.notifyDataSetChanged()
                // view is null if the callback returns after the view is destroyed; the safe call
                // then skips the update.
                view?.findViewById<TextView>(R.id.mine_tv_empty)?.visibility =
                    if (mData.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun fail(msg: String?) {
                view?.findViewById<TextView>(R.id.mine_tv_empty)?.visibility = View.VISIBLE
            }
        })
    }
}
