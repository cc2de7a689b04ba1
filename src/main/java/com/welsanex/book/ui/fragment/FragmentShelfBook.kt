/*
 * Shows the user's book shelf as a paged vertical list. It supports refresh, load-more, a
 * multi-select delete mode and opening a book to read. Every load goes through getShelfData, which
 * shows the placeholder when the user is not logged in and otherwise posts the current page to
 * RClient.bookShelf. The callback merges the answer into mData, hands it to ShelfAdapter and
 * stores page, total and pagejs, which the load-more listener reads to decide whether to ask
 * again. The item listener, the bottom bar and the adapter all share mode, which is set from
 * handler messages and reset by cancelMode. Results go to the handler stored under "shelf" in
 * QUtils.handlers.
 */
package com.welsanex.book.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.adapter.ShelfAdapter
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.fragment_shelf.view.*

/**
 * 书架
 */
class FragmentShelfBook : BaseFragment() {
    private lateinit var adapter: ShelfAdapter
    // Holds every loaded book in server order. Item clicks index into it by adapter position, so
    // it must be the same list the adapter was given through setListData.
    private lateinit var mData: MutableList<Book>

    //记录当前模式
    private var mode = 0
    // The last page requested or answered. The pagejs and total fields store what the server
    // reports on each successful load, and a pagejs of 0 means no page count is known yet.
    var page = 0
    var pagejs = 0
    var total = 0
    override fun initView(rootView: View) {
        super.initView(rootView)


        val manager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.VERTICAL
        rootView.recyclerview.setItemViewCacheSize(200)

        rootView.recyclerview.setHasFixedSize(true)
        rootView.recyclerview.isNestedScrollingEnabled = false
        rootView.recyclerview.layoutManager = manager
        rootView.recyclerview.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(context!!, 5F),
                true
            )
        )

        mData = ArrayList()
        // The adapter starts with its own empty list and only shows mData after the first
        // successful load calls setListData.
        adapter = ShelfAdapter(mActivity as Context, ArrayList(), shelfClick())

        rootView.recyclerview.adapter = adapter

        rootView.shelf_tv_all.setOnClickListener(MyClick())

        rootView.shelf_tv_delete.setOnClickListener(MyClick())
        rootView.shelf_default.setOnClickListener(MyClick())
        if (QUtils.getUser().token == "") {
            rootView.shelf_default.visibility = View.VISIBLE
            rootView.recyclerview.visibility = View.GONE
        }



        // Resets paging so load-more is allowed again, then ends both indicators at once instead
        // of waiting for the request to answer.
        rootView.refreshLayout.setOnRefreshListener {
            page = 1
            pagejs = 0
            mData.clear()
            rootView.refreshLayout.finishLoadMore()
            rootView.refreshLayout.finishRefresh()
            //检测 书架信息, 做个数据更新
            getShelfData()

        }
        // Example: with page 3 and pagejs 3, this toasts and turns load-more off; with page 2 it
        // asks for page 3.
        rootView.refreshLayout.setOnLoadMoreListener {
            // A page count of 0 (none known yet) lets load-more ask for the next page.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(context!!, "没有更多数据了")
                it.finishLoadMore()
                it.setEnableLoadMore(false)
            } else {
                page++
                getShelfData()
            }
        }
        getShelfData()
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {

            R.id.shelf_tv_all -> adapter.chooseAll()
            //删除
            R.id.shelf_tv_delete -> {
                adapter.getDeleteList().let {
                    //未选择删除自动返回
                    if (it.size == 0) {
                        return
                    }
                    // Builds a comma-joined id list. For ids 3 and 7 the buffer becomes "3,7," and
                    // the trailing comma is cut to give "3,7". The size check above guarantees
                    // there is a last character to remove.
                    val buffer = StringBuffer("")
                    for (i in 0 until it.size) {
                        buffer.append(it[i].id)
                        buffer.append(",")
                    }
                    buffer.delete(buffer.length - 1, buffer.length)

                    val map = LinkedHashMap<String, Any>()
                    map["type"] = "book"
                    map["ids"] = buffer.toString()
                    RClient.getImpl(mActivity as Context).shelfDel(map, object :
                        ResponseCallBack<Any>() {
                        override fun success(resultBean: Any?) {
                            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                            // Leaves selection mode before reloading from page 1, so the list
                            // comes back in normal mode.
                            cancelMode()
                            mData = ArrayList()
                            page = 1
                            //书架数据接口调用
                            getShelfData()

                            val message = Message.obtain()
                            message.what = 1005
                            message.arg1 = 1
                            // The !! throws if nothing is registered under "shelf" in
                            // QUtils.handlers.
                            QUtils.handlers["shelf"]!!.sendMessage(message)
                        }

                        override fun fail(msg: String?) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            cancelMode()
                        }

                    })
                }
            }

            R.id.shelf_default -> {
                getShelfData()
            }
            else -> {/*不需要做其它事件*/
            }
        }
    }

    // Sets mode back to 0, hides the bottom bar, tells the adapter it is no longer in selection
    // mode and sends 1002 to the "shelf" handler.
    private fun cancelMode() {
        mode = 0
        showOrHideBottom()
        adapter.setMode(mode == 1)
        QUtils.handlers["shelf"]!!.sendEmptyMessage(1002)
    }

    override fun dealMessage(msg: Message) {

        when (msg.what) {

            // Clears both the local list and the adapter's list before reloading, so no stale rows
            // show while the request runs.
            1000 -> {
                println("刷新小说书架信息   +++++         ")
                //传送刷新请求刷新这里
                mData = ArrayList()
                page = 1
                pagejs = 0
                adapter.list = mutableListOf()
                adapter.notifyDataSetChanged()
                getShelfData()
            }

            1001 -> {
                // The sender's arg1 decides the mode; only the value 1 turns on selection mode and
                // the bottom bar.
                mode = msg.arg1
                showOrHideBottom()
                adapter.setMode(mode == 1)
                adapter.notifyDataSetChanged()


            }
            else -> {/*不需要做其它事件*/
            }
        }


    }

    //初始化bottom的显示隐藏
    private fun showOrHideBottom() {
        // Uses view!!, so it must only run while the fragment's view exists.
        if (mode == 1) {
            view!!.shelf_layout_bottom.visibility = View.VISIBLE
        } else {
            view!!.shelf_layout_bottom.visibility = View.GONE
        }
    }

    private fun getShelfData() {
        // Applies the same placeholder switch as initView, but on every load, so a logout is
        // caught on refresh too.
        if (!QUtils.getUser().isLogin) {
            getRootView()!!.shelf_default.visibility = View.VISIBLE
            getRootView()!!.recyclerview.visibility = View.GONE
            return
        }
        sendShelfMessage()
    }

    //发送书架请求
    private fun sendShelfMessage() {

        val map = LinkedHashMap<String, Any>()

        map["page"] = page


        val rClient = RClient.getImpl(mActivity as Context, false)
        rClient.bookShelf(map, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                getRootView()!!.refreshLayout.finishLoadMore()
                // A page-1 answer replaces mData and later pages are appended, so overlapping
                // reloads do not repeat books.
                if (resultBean!!.page <= 1) mData.clear()
                mData.addAll(resultBean.list!!)
                if (mData.size > 0) {
                    adapter.setListData(mData)
                    adapter.notifyDataSetChanged()


                    getRootView()!!.recyclerview.visibility = View.VISIBLE
                    getRootView()!!.shelf_default.visibility = View.GONE
                    page = resultBean.page
                    total = resultBean.total
                    pagejs = resultBean.pageJs

                    // A pagejs of 0 keeps load-more on. Otherwise it turns off once page reaches
                    // pagejs: for example, page 2 of 2 turns it off and page 1 of 2 keeps it on.
                    if (pagejs == 0) {
                        getRootView()!!.refreshLayout.setEnableLoadMore(true)
                    } else if (page >= pagejs) {
                        getRootView()!!.refreshLayout.setEnableLoadMore(false)
                    } else {
                        getRootView()!!.refreshLayout.setEnableLoadMore(true)
                    }


                    getRootView()!!.shelf_default.visibility = View.GONE


                } else {
                    getRootView()!!.shelf_default.visibility = View.VISIBLE
                    getRootView()!!.recyclerview.visibility = View.GONE
                }
                // Runs after every success, even when the list came back empty, and reports the
                // current book count in arg1.
                val message = Message.obtain()
                message.what = 1006
                message.arg1 = mData.size
                message.arg2 = 1
                QUtils.handlers["shelf"]!!.sendMessage(message)




            }

            // Any failure shows the placeholder in place of the list.
            override fun fail(msg: String?) {
                getRootView()!!.refreshLayout.finishLoadMore()
                // The list is hidden, so the next load starts again from the first page.
                page = 0
                getRootView()!!.shelf_default.visibility = View.GONE
                getRootView()!!.shelf_default.visibility = View.VISIBLE
                getRootView()!!.recyclerview.visibility = View.GONE
            }
        })
    }


    //小说 书籍列表 item的点击事件
    fun shelfClick(): OnRecyclerViewClickListener {
        return object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // In selection mode a tap toggles that row in the adapter. Otherwise the tapped
                // book's fields are copied into mBook and the reader is opened with request code
                // 2003.
                if (mode == 1) {
                    adapter.choose(position)

                } else {
                    println("章节ID: " + mData[position])

                    val intent = Intent(context, BookReadActivity::class.java)

                    mBook.id = mData[position].id
                    mBook.pic = mData[position].pic
                    mBook.name = mData[position].name
                    mBook.chapterId = mData[position].chapterId
                    mBook.chapter_page = mData[position].chapter_page
                    intent.putExtra("book", mBook)
                    startActivityForResult(intent, 2003)

                }

            }
        }
    }

    // One Book instance is reused for every launch. Only the five fields copied in shelfClick are
    // overwritten, and any other fields keep whatever they already hold.
    private var mBook: Book = Book()


    override fun addHandler(): String {
        return "shelf_book"
    }

    override fun getLayout(): Int {
        return R.layout.fragment_shelf
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code used in shelfClick, so the shelf reloads after the reader
        // returns, whatever resultCode it returns.
        if (requestCode == 2003) {
            // Restarts at page 1; that answer replaces mData, so the rows on screen keep theirs until then.
            page = 1
            getShelfData()
        }


    }


}
