/*
 * Shows one comic's details, chapters and actions, reloading them whenever the user returns from a
 * screen that may change them. onCreate checks the id and draws the header from any passed book,
 * then getComicData replaces mBook and redraws it. Only after that succeeds does getChapterData
 * fill the chapter list and the count. Adding to the shelf needs a login. A chapter tap goes to
 * login, to the VIP page or to the reader, depending on its pay state. onActivityResult runs
 * getComicData again, which chains to the chapter request.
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
import com.welsanex.book.bean.Chapter
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.ui.adapter.ChapterAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

/**
 * Comic detail page: cover, name and synopsis from comic/info, the chapters from comic/dir, add to
 * the comic shelf, read, and the full directory. Extra "id" is the comic; an optional "book"
 * fills the header until comic/info answers.
 */
class CartoonContentActivity : BaseActivity() {
    /**
     * An id of 0 means no comic was given, and onCreate closes the screen before any view or
     * request is set up.
     */
    private var id = 0
    /**
     * Replaced whole by each comic/info answer, so fields changed locally, such as fav, last only
     * until the next reload.
     */
    private var mBook = Book()
    /**
     * The last comic/dir list. It is handed to the directory screen inside mBook.listChapter.
     */
    private var mChapter: MutableList<Chapter> = ArrayList()
    private lateinit var adapter: ChapterAdapter
    /**
     * Request code for the reader; any return from it reloads the page, whatever the result code.
     */
    private val READ_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cartoon_content)
        id = intent.getIntExtra("id", 0)
        if (id == 0) {
            finish()
            return
        }
        (intent.getSerializableExtra("book") as? Book)?.let { mBook = it }
        initView()
        // Drawing before the request shows the passed book at once; getComicData draws the header
        // again when comic/info answers.
        setComicData()
        getComicData()
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    private fun initView() {
        findViewById<View>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<View>(R.id.cartoonContent_tv_join).setOnClickListener(MyClick())
        findViewById<View>(R.id.cartoonContent_tv_read).setOnClickListener(MyClick())
        findViewById<View>(R.id.cartoonContent_layout_dir).setOnClickListener(MyClick())
        // Starts with no list; getChapterData supplies it after comic/info succeeds.
        adapter = ChapterAdapter(mActivity, null, chapterClick)
        adapter.setMType("comic")
        findViewById<RecyclerView>(R.id.cartoonContent_rv_dir).layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.cartoonContent_rv_dir).adapter = adapter
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.cartoonContent_tv_join -> addShelf()
            // zid is the chapter to continue; 0 lets the server start at the first chapter
            R.id.cartoonContent_tv_read -> goRead(mBook.zid)
            R.id.cartoonContent_layout_dir -> {
                // Copies the current chapters into the book passed to the directory; before
                // comic/dir answers, this list is empty.
                mBook.listChapter = mChapter
                val intent = Intent(mActivity, ChapterDirActivity::class.java)
                intent.putExtra("book", mBook)
                intent.putExtra("type", "comic")
                startActivity(intent)
            }
        }
    }

    private fun setComicData() {
        QUtils.loadImage(findViewById<ImageView>(R.id.cartoonContent_iv_icon), mBook.pic,
            GlideRoundedCornersTransform(mActivity, 4f, GlideRoundedCornersTransform.CornerType.ALL))
        findViewById<TextView>(R.id.cartoonContent_tv_name).text = mBook.name
        findViewById<TextView>(R.id.cartoonContent_tv_text).text = mBook.text
        // fav 0 means not on the shelf, and any other value shows 已加入. zid 12 shows 继续阅读; zid 0
        // shows 开始阅读.
        findViewById<TextView>(R.id.cartoonContent_tv_join).text = if (mBook.fav == 0) "加入书架" else "已加入"
        findViewById<TextView>(R.id.cartoonContent_tv_read).text = if (mBook.zid > 0) "继续阅读" else "开始阅读"
        adapter.setMUrl(mBook.pic)
    }

    private fun getComicData() {
        val params = mutableMapOf<String, Any>()
        params["id"] = id
        RClient.getImpl(mActivity).cartoonDetails(params, object : ResponseCallBack<Book>() {
            override fun success(resultBean: Book?) {
                mBook = resultBean!!
                // Chapters are asked for only after info succeeds, so every reload refreshes both,
                // in that order.
                setComicData()
                getChapterData()
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
                // A failed info request closes the page, also on a reload after coming back from
                // the reader.
                finish()
            }
        })
    }

    private fun getChapterData() {
        val params = mutableMapOf<String, Any>()
        params["id"] = id
        RClient.getImpl(mActivity, false).cartoonChapter(params, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) {
                // A null list becomes empty, and the count then shows 0.
                mChapter = resultBean?.list ?: ArrayList()
                adapter.setList(mChapter)
                findViewById<TextView>(R.id.cartoonContent_tv_dirSum).text = getString(R.string.chapter_dir, mChapter.size)
            }

            // On failure the previous chapter list and count stay on screen.
            override fun fail(msg: String?) {
            }
        })
    }

    private fun addShelf() {
        if (!QUtils.getUser().isLogin) {
            ToastUtils.showMessage(mActivity, "请先登录")
            // 2001 is the login request; a RESULT_OK from it reloads the page in onActivityResult.
            startActivityForResult(Intent(mActivity, LoginActivity::class.java), 2001)
            return
        }
        // Already on the shelf: no request is sent.
        if (mBook.fav != 0) return
        val params = mutableMapOf<String, Any>()
        params["type"] = "comic"
        params["id"] = id
        RClient.getImpl(mActivity).shelfAdd(params, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                // Set locally, so a second tap stops at the fav check without waiting for a
                // reload.
                mBook.fav = 1
                findViewById<TextView>(R.id.cartoonContent_tv_join).text = "已加入"
                ToastUtils.showMessage(mActivity, "添加书架成功")
                // the comic shelf refreshes on 1000 when it is registered
                QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(1000)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    private fun goRead(chapterId: Int) {
        val intent = Intent(mActivity, ComicReadActivity::class.java)
        // The reader receives the comic id as "comic" and the chapter as "chapterId".
        intent.putExtra("comic", id)
        intent.putExtra("chapterId", chapterId)
        startActivityForResult(intent, READ_CODE)
    }

    // A chapter reports its pay state: -1 needs login, 1 needs VIP, anything else opens.
    private val chapterClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            // position carries the pay state and index the chapter id. For example, click(57, 1)
            // asks about VIP, while click(57, 0) opens chapter 57.
            when (position) {
                -1 -> confirm("是否登录", "阅读该章节需要您登录，是否立即登录") {
                    startActivityForResult(Intent(mActivity, LoginActivity::class.java), 2001)
                }
                1 -> confirm("是否开通VIP", "章节需要开通VIP才能阅读") {
                    val bundle = Bundle()
                    bundle.putString("url", QUtils.getUser().payurl)
                    bundle.putString("title", "开通VIP")
                    bundle.putString("type", "vip")
                    val intent = Intent(mActivity, NewWebView::class.java)
                    intent.putExtra("data", bundle)
                    // 2002 is the VIP page; only a RESULT_OK from it reloads the page.
                    startActivityForResult(intent, 2002)
                }
                else -> goRead(index)
            }
        }
    }

    // Asks first, as the novel pages do; button 0 closes the popup without going on.
    private fun confirm(title: String, msg: String, go: () -> Unit) =
        GetDialog.commonConfirmPop(mActivity, title, msg, object : GetDialog.OnClick {
            override fun click(position: Int) {
                if (position != 0) go()
            }
        })

    // Back from the reader, or logged in / VIP opened: reload shelf state, progress and pay flags.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A return from the reader always reloads. Login, VIP or any other request reloads only on
        // RESULT_OK.
        if (requestCode == READ_CODE || resultCode == RESULT_OK) getComicData()
    }
}
