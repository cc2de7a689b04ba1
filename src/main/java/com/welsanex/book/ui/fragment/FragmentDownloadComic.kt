package com.welsanex.book.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BookBean
import com.welsanex.book.bean.ReadBookBean
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.ui.adapter.InvitationHistoryAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.SqlDataUtils
import java.io.File

/**
 * Comics cached for offline reading (page 0 of DownloadActivity), read from SqlDataUtils
 * (cache_type 2). FragmentDownloadBook is the novel page (page 1, cache_type 1).
 * The "com.mine.download" broadcast whose "type" is this page's index toggles edit mode: a tap then
 * chooses a row and 删除 removes the chosen ones from the cache, leaves edit mode and sends 3001
 * to "record" so DownloadActivity's label flips back. Outside edit mode a tap opens the reader,
 * which reads the cached chapters.
 */
open class FragmentDownloadComic : BaseFragment() {
    /** The index DownloadActivity sends as "type": 0 comics, 1 novels. */
    open val pageIndex = 0
    /** cache_book.cache_type: 2 comics, 1 novels. */
    open val cacheType = 2
    open val chapterUnit = "话"
    private var mData: List<BookBean> = ArrayList()
    private val chosen = HashSet<Int>()
    private var editMode = false
    private lateinit var mAdapter: InvitationHistoryAdapter

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.getIntExtra("type", 0) == pageIndex) {
                editMode = !editMode
                chosen.clear()
                showList()
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_mine_list
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val rv = rootView.findViewById<RecyclerView>(R.id.mine_rv)
        rv.layoutManager = LinearLayoutManager(activity)
        mAdapter = InvitationHistoryAdapter(requireActivity(), ArrayList(), object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                if (position in mData.indices) itemClick(mData[position])
            }
        })
        rv.adapter = mAdapter
        rootView.findViewById<TextView>(R.id.mine_tv_delete).setOnClickListener(MyClick())
        val filter = IntentFilter("com.mine.download")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireActivity().registerReceiver(receiver, filter)
        }
        getCacheData()
    }

    override fun onDestroyView() {
        requireActivity().unregisterReceiver(receiver)
        super.onDestroyView()
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.mine_tv_delete -> {
                for (cacheId in chosen) {
                    SqlDataUtils.deleteCacheBook(cacheId)
                }
                // ComicDownloadService keeps a comic's pictures under files/comic/<id>/
                if (cacheType == 2) mData.filter { it.cacheId in chosen }.forEach { File(requireActivity().filesDir, "comic/${it.id}").deleteRecursively() }
                editMode = false
                chosen.clear()
                getCacheData()
                QUtils.handlers["record"]?.sendEmptyMessage(3001)
            }
        }
    }

    private fun itemClick(bean: BookBean) {
        if (editMode) {
            if (!chosen.remove(bean.cacheId)) chosen.add(bean.cacheId)
            showList()
        } else {
            openReader(bean)
        }
    }

    open fun openReader(bean: BookBean) {
        val intent = Intent(activity, ComicReadActivity::class.java)
        intent.putExtra("comic", bean.id.toInt())
        startActivity(intent)
    }

    private fun getCacheData() {
        mData = SqlDataUtils.selectAllCacheBook(cacheType)
        for (bean in mData) {
            bean.cache_num = SqlDataUtils.selectCacheChapterNum(bean.cacheId)
        }
        showList()
    }

    /** The adapter shows ReadBookBean rows: name, cover, cached chapters and, in edit mode, the choice. */
    private fun showList() {
        mAdapter.list = mData.map {
            val bean = ReadBookBean()
            bean.name = it.name
            bean.pic = it.book_img
            bean.chapter_name = "已缓存${it.cache_num}$chapterUnit"
            bean.addTime = if (!editMode) "" else if (chosen.contains(it.cacheId)) "已选中" else "点击选择"
            bean
        }
        mAdapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.mine_tv_empty)?.visibility =
            if (mData.isEmpty()) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.mine_tv_delete)?.visibility =
            if (editMode) View.VISIBLE else View.GONE
    }
}
