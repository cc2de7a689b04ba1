/*
 * Shows one book's detail page: the "id" extra picks the book, and the server's reply fills the
 * header, the synopsis, a short chapter preview, other books by the same author and a "like" list
 * from the same category. onCreate shows a loading dialog and builds the views and adapters before
 * any request, because every network callback writes into them. The bookInfo reply replaces mBook
 * and then starts the author and like requests, which read its author and cid. click reacts by
 * view id and leads to the reader, the chapter directory, the shelf and the menu actions.
 * onActivityResult reloads data after reading, login or VIP pages.
 */
package com.welsanex.book.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.AdvBean
import com.welsanex.book.bean.AllAdvBean
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookType
import com.welsanex.book.bean.Chapter
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.adapter.AuthorOtherAdapter
import com.welsanex.book.ui.adapter.CityAdapter
import com.welsanex.book.ui.adapter.DirAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.AutoTextView
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.ui.view.LoadDialogFragment
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenSizeUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.utils.ShareUtil
import com.welsanex.book.utils.StatusBarUtil
import com.welsanex.book.utils.ToastUtils

class BookContentActivity : BaseActivity() {
    /**
     * Book id from the "id" extra. 0 means it is missing, and onCreate then finishes.
     * getBookContent and getBookDir send it as "id".
     */
    private var id = 0
    /**
     * Last reply for the like list. getLike reads its page and pageJs to move to the next page,
     * and likeClick looks up tapped rows in its list.
     */
    private var likeBookDataBean: BaseBean<Book>? = null
    /**
     * Last reply for the author's other books. getAuthorOther pages through it on "change", and
     * otherClick looks up tapped rows in its list.
     */
    private var otherBookDataBean: BaseBean<Book>? = null
    private lateinit var dirAdapter: DirAdapter
    /**
     * Shown in onCreate and dismissed only when a bookInfo request succeeds. On failure the
     * activity finishes instead.
     */
    private var loadDialog: DialogFragment? = null
    private lateinit var otherAdapter: AuthorOtherAdapter
    private lateinit var likeAdapter: CityAdapter
    /**
     * The five star views, in order, filled by initView and passed with the score to
     * QUtils.setStar.
     */
    private lateinit var stars: MutableList<ImageView>
    /**
     * Set from the "book" extra when it casts, then replaced wholesale by each bookInfo reply.
     */
    lateinit var mBook: Book
    /**
     * Line count of the full synopsis at the measured width. 0 means not measured yet, so
     * setContentText measures it once and then keeps it.
     */
    private var lineCountContent = 0

    private var advertisingBean : AdvBean?= null
    var adBean:AllAdvBean?=null
    /**
     * Full chapter list from the second bookDir request. It stays null until that reply arrives,
     * and the directory buttons do nothing while it is null or empty.
     */
    var mChater:MutableList<Chapter>?=null
    private var previewChater: MutableList<Chapter>? = null
    /**
     * Chooses the branch of the next setContentText call: true expands to lineCountContent lines
     * and false collapses to three. Each call flips it.
     */
    private var isContentShow = true
    /**
     * Request code for the reader. onActivityResult matches on it to refresh the labels and reload
     * the book.
     */
    private var READ_CODE = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_content)
        // A missing extra gives 0, and the check below finishes before any view or request is set
        // up.
        id = intent.getIntExtra("id", 0)
        // With no "book" extra the cast of null throws, and the empty catch leaves mBook unset
        // until bookInfo replies.
        try {
            mBook = intent.getSerializableExtra("book") as Book
        } catch (e: Exception) {
        }
        if (id == 0) {
            finish()
            return
        }
        // Drops any earlier dialog and shows a fresh full-screen loading dialog until the book
        // info arrives.
        loadDialog?.dismiss()
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager, "")
        // initView must run first because it creates the lateinit adapters and stars that
        // setBookData and the callbacks use. setBookData then draws the passed-in book before the
        // server reply, and the info and directory requests run side by side.
        initView()
        setBookData()
        getBookContent(false)
        getBookDir()
        try {
            // Any null in the init bean or its ads list throws here, and the catch hides the ad
            // layout instead.
            var initBean = QUtils.getInitBean()
            adBean=initBean!!.adsList!!
            advertisingBean=adBean!!.details
        } catch (e: Exception) {
            var advLayout = findViewById<LinearLayout>(R.id.bookContent_layout_adv)
            advLayout.visibility=View.GONE
        }
    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * position is read only for the directory ids, where 1 sends "state" true to
     * ChapterDirActivity.
     */
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.bookContent_iv_return -> finish()
            R.id.bookContent_iv_more ->
                GetDialog.readMenuDialog(mActivity, object : GetDialog.OnClick {
                    override fun click(index: Int) {
                        // Menu index 0 sends a recommend (type 1), 1 shares the init bean's text
                        // and url, and 3 sends an error report (type 2). Any other index does
                        // nothing.
                        when (index) {
                            0 ->
                                // 推荐
                                recommendOrError(1, mBook.id)

                            1 -> ShareUtil.shareText(mActivity, QUtils.getInitBean()!!.shareText, QUtils.getInitBean()!!.shareUrl)
                            3 ->
                                // 报错
                                recommendOrError(2, mBook.id)
                        }
                    }

                })
            // Opens the directory only after the full list has arrived. The list is copied into
            // mBook.listChapter so it travels inside the Book extra.
            R.id.bookContent_layout_dir, R.id.bookContent_layout_moreDir -> {
                //查看目录
                if (mChater != null && mChater!!.size>0) {
                    mBook.listChapter = mChater
                    var intent = Intent(mActivity, ChapterDirActivity::class.java)
                    intent.putExtra("book", mBook)
                    intent.putExtra("type", "book")
                    intent.putExtra("state", position == 1)
                    startActivity(intent)
                }
            }
            R.id.bookContent_tv_otherChange ->
                // 换一批
                getAuthorOther(true)

            R.id.bookContent_tv_likeChange ->
                // 换一批
                getLike()

            // The read view is disabled for 1000 ms so that a quick second tap cannot start a
            // second reader. The Handler posts the re-enable to this thread's looper.
            R.id.bookContent_view_read -> {
                //开始阅读
                var readButton=findViewById<View>(R.id.bookContent_view_read)
                readButton.isEnabled = false
                Handler().postDelayed({
                    var readButton=findViewById<View>(R.id.bookContent_view_read)
                    readButton.isEnabled = true
                }, 1000)
                goRead()
            }
            // Users who are not logged in get a message and the login screen, and no request is
            // sent. Books whose fav is already nonzero are left alone.
            R.id.bookContent_view_addToShelf -> {
                //加入书架
                if (!QUtils.getUser().isLogin) {
                    ToastUtils.showMessage(mActivity, "请先登录")
                    var intent=Intent(mActivity, LoginActivity::class.java)
                    startActivity(intent)
                    return
                }
                if (mBook != null && mBook.fav == 0) {
                    //没收藏，立即收藏
                    var params=mutableMapOf<String, Any>()
                    params["type"] = "book"
                    params["id"] = mBook.id
                    RClient.getImpl(mActivity).shelfAdd(params, object : ResponseCallBack<Any?>() {
                        override fun success(resultBean: Any?) {
                            mBook.fav = 1
                            var joinTextView=findViewById<TextView>(R.id.bookContent_tv_join)
                            joinTextView.text = "已加入 "
                            ToastUtils.showMessage(mActivity, "添加书架成功")
                            // If a handler is registered under "shelf_book", it receives message
                            // 1000 after the add succeeds.
                            if (QUtils.handlers.get("shelf_book")!= null){
                                QUtils.handlers.get("shelf_book")!!.sendEmptyMessage(1000) }
                        }

                        override fun fail(msg: String?) {
                            ToastUtils.showMessage(mActivity, msg.toString())
                        }
                    })
                }
            }
            // Tapping the synopsis or its arrow toggles between collapsed and expanded through
            // setContentText.
            R.id.tv_bookContent, R.id.iv_contentMore -> setContentText()
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Copies page into chapter_page and zid into chapterId so the reader opens at that chapter and
     * page. dirItemClick sets zid first to pick a chapter. The result comes back under READ_CODE.
     */
    private fun goRead() {
        val intent = Intent(mActivity, BookReadActivity::class.java)
        mBook.chapter_page = mBook.page
        mBook.chapterId = mBook.zid
        intent.putExtra("book", mBook)
        startActivityForResult(intent, READ_CODE)
    }

    /**
     * Opens another copy of this screen. Passing the Book as well as the id lets the new page draw
     * it before its own request returns.
     */
    private fun goBookContent(id: Int, book: Book) {
        val intent = Intent(mActivity, BookContentActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("book", book)
        startActivity(intent)
    }

    /**
     * 推荐或报错
     */
    private fun recommendOrError(type: Int, id: Int) {
        // "type" is 1 for a recommend and 2 for an error report, and "bid" is the book id. On
        // failure the server message is shown.
        var params=mutableMapOf<String,Any>()
        params["type"] = type
        params["bid"] = id
        RClient.getImpl(mActivity).bookInit(params, object : ResponseCallBack<Any?>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(mActivity, "提交成功")
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    /**
     * isReload is passed on to RClient.getImpl.
     */
    private fun getBookContent(isReload: Boolean) {
        var params=mutableMapOf<String,Any>()
        params["id"] = id
        RClient.getImpl(mActivity, isReload).bookInfo(params, object : ResponseCallBack<Book?>() {
            override fun success(resultBean: Book?) {
                // The author and like lists are started only here, because they query by this
                // reply's author and cid.
                mBook = resultBean!!
                setBookData()
                getAuthorOther()
                getLike()
                loadDialog?.dismiss()
            }

            // When the book cannot be loaded, the page closes rather than staying on partial data.
            override fun fail(msg: String?) {
                finish()
            }
        })
    }

    private fun getBookDir() {
        // Forces the next setContentText, which setBookData runs when bookInfo replies, into the
        // three-line branch. The synopsis then appears collapsed, whatever state the early draw in
        // onCreate left.
        isContentShow = false
        var params=mutableMapOf<String, Any>()
        params["id"] = id
        // The first request fetches only five chapters for the preview list. Once that succeeds,
        // "size" is dropped and the full list is fetched into mChater. The directory screen and
        // dirItemClick read mChater, which stays null until the second reply comes in; until then
        // dirItemClick reads the preview's own chapters.
        params["size"]=5
        RClient.getImpl(mActivity,false).bookDir(params, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) {
                // The preview is kept apart from mChater so that dirItemClick can still resolve
                // rows before the full list comes.
                previewChater = resultBean!!.list
                dirAdapter.setList(previewChater)
                var contentLayout = findViewById<ConstraintLayout>(R.id.content_layout)
                contentLayout.visibility = View.VISIBLE
                // The same map is reused, so removing "size" is what makes the second request ask
                // for every chapter.
                params.remove("size")
                RClient.getImpl(mActivity,false).bookDir(params, object : ResponseCallBack<BaseBean<Chapter>>() {
                    override fun success(resultBean: BaseBean<Chapter>?) {
                        mChater = resultBean!!.list
                    }
                    override fun fail(msg: String?) {

                    }
                })
            }
            // content_layout is made visible on failure too, so the page is not left hidden when
            // the preview fails.
            override fun fail(msg: String?) {
                var contentLayout = findViewById<ConstraintLayout>(R.id.content_layout)
                contentLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Fetches otherSize books by mBook.author. Without isChange, or before any reply, no "page" is
     * sent.
     */
    private fun getAuthorOther(isChange: Boolean = false) {
        var params=mutableMapOf<String,Any>()
        params["author"] = mBook.author
        params["size"] = otherSize
        if (isChange && otherBookDataBean != null) {
            // With a single page in total there is nothing else to show, so the request is
            // skipped.
            if (otherBookDataBean!!.page == 1 && otherBookDataBean!!.pageJs == 1) {
                ToastUtils.showMessage(mActivity, "没有更多")
                return
            }
            // Moves forward one page and wraps back to 1 after the last. For example, with pageJs
            // 3, page 2 sends 3 and page 3 sends 1. The stored page is bumped before the reply
            // replaces the bean.
            if (otherBookDataBean!!.page < otherBookDataBean!!.pageJs) {
                otherBookDataBean!!.page += 1
                params["page"] = otherBookDataBean!!.page
            } else {
                params["page"] = 1
            }
        }
        RClient.getImpl(mActivity, false).bookData(params, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                otherBookDataBean = resultBean!!
                otherAdapter.setList(otherBookDataBean!!.list)
            }

            override fun fail(msg: String?) {
            }
        })
    }

    /**
     * Fetches six books of the same cid. The first call sends no page.
     */
    private fun getLike() {
        var params=mutableMapOf<String,Any>()
        params["cid"] = mBook.cid
        params["size"] = 6

        // Advances only while page < pageJs and pageJs is not 0. For example, page 1 of 3 sends 2,
        // while page 3 of 3 sends no "page" at all.
        if (likeBookDataBean != null) {
            if (likeBookDataBean!!.page < likeBookDataBean!!.pageJs && likeBookDataBean!!.pageJs != 0) {
                likeBookDataBean!!.page += 1
                params["page"] = likeBookDataBean!!.page
            }
        }
        RClient.getImpl(mActivity, false).bookData(params, object : ResponseCallBack<BaseBean<Book>>() {
            override fun success(resultBean: BaseBean<Book>?) {
                likeBookDataBean = resultBean
                // The whole page is wrapped in a single BookType, because the adapter takes a list
                // of groups.
                likeAdapter.setList(mutableListOf(BookType(likeBookDataBean!!.list)))
            }

            override fun fail(msg: String?) {}
        })
    }

    /**
     * Fills every header view from mBook. It runs once with the extra's book and again after each
     * bookInfo reply.
     */
    private fun setBookData() {
        if (mBook != null) {
            QUtils.loadImage(findViewById<ImageView>(R.id.bookContent_iv_icon), mBook.pic,
                GlideRoundedCornersTransform(mActivity, 4f, GlideRoundedCornersTransform.CornerType.ALL)
            )
            findViewById<TextView>(R.id.bookContent_tv_name).setText(mBook.name)
            findViewById<TextView>(R.id.bookContent_tv_author).setText(resources.getString(R.string.book_content_author, mBook.author))
            findViewById<TextView>(R.id.bookContent_tv_state).setText(mBook.state)
            QUtils.setScoreSize(findViewById<TextView>(R.id.bookContent_tv_score), mBook.score, 14)
            // Hits with "万" after the first character, such as "12万" (index 2), go through
            // setScoreSize2. A value at index 0 or without it is set as plain text.
            if (mBook.hits.indexOf("万") > 0) {
                QUtils.setScoreSize2(findViewById<TextView>(R.id.bookContent_tv_hits), mBook.hits, 14, 1)
            } else findViewById<TextView>(R.id.bookContent_tv_hits).setText(mBook.hits)
            findViewById<TextView>(R.id.bookContent_tv_shits).setText(mBook.hitsS)
            QUtils.setStar(mActivity, stars, mBook.score)
            findViewById<TextView>(R.id.bookContent_tv_updateDir).setText(resources.getString(R.string.book_content_dir_update, mBook.zName))
            findViewById<TextView>(R.id.bookContent_tv_updateTime).setText(mBook.updateTime)
            findViewById<TextView>(R.id.bookContent_iv_title).setText(mBook.name)
            // fav 0 shows the add-to-shelf label. A nonzero zid means a chapter was read before,
            // so the read button offers to continue.
            if (mBook.fav == 0) {
                findViewById<TextView>(R.id.bookContent_tv_join).text = "加入书架"
            } else findViewById<TextView>(R.id.bookContent_tv_join).text = "已加入"
            if (mBook.zid > 0) findViewById<TextView>(R.id.bookContent_tv_read).text = "继续阅读"
            else findViewById<TextView>(R.id.bookContent_tv_read).text = "开始阅读"
            findViewById<AutoTextView>(R.id.tv_bookContent).text = mBook.text
            findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.text)
            setContentText()
        }
    }

    /**
     * Toggles the synopsis between its full height and three lines, and hides the toggle when the
     * text fits in three lines anyway.
     */
    private fun setContentText() {
        if (mBook != null) {
            // Empty text leaves the views and isContentShow untouched.
            if (TextUtils.isEmpty(mBook.text)) return
            // Measured once, at the screen width minus 32 dp.
            if (lineCountContent == 0) {
                val tvContent = findViewById<AutoTextView>(R.id.tv_bookContent)
                lineCountContent = QUtils.getTextViewLines(tvContent, ScreenSizeUtils.getInstance(mActivity).screenWidth - QUtils.dip2px(mActivity, 32f))
            }
            // At three lines or fewer, the arrow is hidden and the view is disabled, so taps on it
            // stop toggling.
            if (lineCountContent <= 3) {
                findViewById<AutoTextView>(R.id.tv_bookContent).setFocusable(false)
                findViewById<ImageView>(R.id.iv_contentMore).visibility = View.GONE
                findViewById<AutoTextView>(R.id.tv_bookContent).setEnabled(false)
            } else {
                findViewById<ImageView>(R.id.iv_contentMore).visibility = View.VISIBLE
                findViewById<AutoTextView>(R.id.tv_bookContent).setFocusable(true)
                findViewById<AutoTextView>(R.id.tv_bookContent).setEnabled(true)
            }
            // Example with 7 lines: true sets 7 max and min lines, empty width 0 and the shown
            // icon, then flips to false. The next call sets 3 lines, empty width 70 dp and the
            // other icon, then flips back to true.
            if (isContentShow) {
                findViewById<AutoTextView>(R.id.tv_bookContent).setMaxLines(lineCountContent)
                findViewById<AutoTextView>(R.id.tv_bookContent).setMinLines(lineCountContent)
                findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(QUtils.dip2px(mActivity, 0f))
                isContentShow = !isContentShow
                findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_shown)
            } else {
                findViewById<AutoTextView>(R.id.tv_bookContent).setMaxLines(3)
                findViewById<AutoTextView>(R.id.tv_bookContent).setMinLines(3)
                findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(QUtils.dip2px(mActivity, 70f))
                isContentShow = !isContentShow
                findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_no_shown)
            }
            // The text is set again after the line limits change.
            findViewById<AutoTextView>(R.id.tv_bookContent).setText(mBook.text)
            findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.text)
        }
    }

    /**
     * Sets up views, adapters and listeners. It must run before any request callback touches the
     * adapters.
     */
    private fun initView() {
        stars = mutableListOf(findViewById<ImageView>(R.id.bookContent_iv_star1), findViewById<ImageView>(R.id.bookContent_iv_star2), findViewById<ImageView>(R.id.bookContent_iv_star3)
                ,findViewById<ImageView>(R.id.bookContent_iv_star4),findViewById<ImageView>(R.id.bookContent_iv_star5))
        // The top spacer takes the status bar height from ScreenUtils.
        findViewById<TextView>(R.id.v_top_state).layoutParams.height= ScreenUtils.getStateHeight()
        val params = findViewById<ImageView>(R.id.bookContent_iv_icon).layoutParams as ConstraintLayout.LayoutParams
        // The cover is 22% of the screen width with a 1.34 height ratio. For example, 1080 px
        // gives 237 × 317 px after truncation.
        params.width = (ScreenUtils.getDmWidth() * 0.22f).toInt()
        params.height = (params.width * 1.34f).toInt()
        findViewById<TextView>(R.id.bookContent_tv_state).setBackground(QUtils.getGradientDrawable(mActivity, 4, R.color.white))
        findViewById<View>(R.id.bookContent_lineTip1).background = QUtils.getGradientDrawable(mActivity, 3, R.color.theme_color)
        findViewById<View>(R.id.bookContent_lineTip2).background = QUtils.getGradientDrawable(mActivity, 3, R.color.theme_color)
        findViewById<View>(R.id.bookContent_lineTip3).background = QUtils.getGradientDrawable(mActivity, 3, R.color.theme_color)
        val llManager = LinearLayoutManager(mActivity)
        llManager.orientation = LinearLayoutManager.VERTICAL
        // The directory adapter starts with an empty list, and the author and like adapters start
        // with null, until their replies call setList.
        dirAdapter = DirAdapter(mActivity, ArrayList(), dirItemClick )
        findViewById<RecyclerView>(R.id.bookContent_rv_dir).layoutManager = llManager
        findViewById<RecyclerView>(R.id.bookContent_rv_dir).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 5f), false))
        findViewById<RecyclerView>(R.id.bookContent_rv_dir).adapter = dirAdapter
        val llManager2 = LinearLayoutManager(mActivity)
        llManager2.orientation = LinearLayoutManager.VERTICAL
        otherAdapter = AuthorOtherAdapter(mActivity, null, otherClick )
        findViewById<RecyclerView>(R.id.bookContent_rv_other).layoutManager = llManager2
        findViewById<RecyclerView>(R.id.bookContent_rv_other).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 15f), false))
        findViewById<RecyclerView>(R.id.bookContent_rv_other).adapter = otherAdapter
        val llManager3 = LinearLayoutManager(mActivity)
        llManager3.orientation = LinearLayoutManager.VERTICAL
        // setMoreState(false) is set on the like adapter, whose own "change" action is the
        // bookContent_tv_likeChange text.
        likeAdapter = CityAdapter(mActivity,null,  likeClick ,1)
        likeAdapter.setMoreState(false)
        findViewById<RecyclerView>(R.id.bookContent_rv_like).layoutManager = llManager3
        findViewById<RecyclerView>(R.id.bookContent_rv_like).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 20f), false))
        findViewById<RecyclerView>(R.id.bookContent_rv_like).adapter = likeAdapter
        findViewById<TextView>(R.id.bookContent_tv_read).background = QUtils.getGradientDrawable(mActivity, 8, R.color.theme_color)

        findViewById<TextView>(R.id.bookContent_tv_otherChange).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_view_read).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_view_addToShelf).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_tv_likeChange).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_iv_return).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_iv_more).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_contentMore).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_bookContent).setOnClickListener(MyClick())
        findViewById<View>(R.id.bookContent_layout_moreDir).setOnClickListener(MyClick(1))
        findViewById<View>(R.id.bookContent_layout_dir).setOnClickListener(MyClick(2))
        // Past 400 px of scroll, the menu bar turns solid, the status bar switches to light mode
        // and the title shows. At 400 px or less, the bar goes transparent and full screen again.
        // This runs on every scroll change.
        findViewById<ScrollView>(R.id.scrollView).setOnScrollChangeListener(object : View.OnScrollChangeListener {

            override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (scrollY > 400) {
                    //设置状态栏黑色文字、图标、
                    findViewById<ConstraintLayout>(R.id.layout_menu).setBackgroundColor(getColor(R.color.menu_color))
                    StatusBarUtil.StatusBarLightMode(mActivity)
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.bookContent_iv_title).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.layout_menu).setBackgroundColor(getColor(R.color.transparent))
                    StatusBarUtil.setFullScreen(mActivity,0);
                }
            }
        })
    }

    // 点击目录
    private val dirItemClick: OnRecyclerViewClickListener= object : OnRecyclerViewClickListener{
        override fun click(position: Int) {
            // A pay value of -1 needs login and 1 needs VIP. Any other value opens the reader at
            // that chapter's zid. Positions from the five-row preview are looked up in mChater,
            // the full list, or in the preview's chapters while that list has not come.
            val chapters = mChater ?: previewChater!!
            when (chapters[position].pay) {
                -1 -> chapterState(-1, position)
                1 -> chapterState(1, position)
                else -> {
                    // goRead copies this zid into chapterId, so the reader opens at the tapped
                    // chapter.
                    mBook.zid=chapters[position].zid
                    goRead()
                }
            }
        }
    }
    // 点击 作者 书籍列表
    private val otherClick: OnRecyclerViewClickListener=object : OnRecyclerViewClickListener{
        // The position indexes the last author reply, which is the list the adapter was given.
        override fun click(position: Int) {
            goBookContent(otherBookDataBean!!.list!![position].id,otherBookDataBean!!.list!![position])
        }

    }

    // 点击猜你喜欢
    private val likeClick : OnRecyclerViewIndexTypeClick=object : OnRecyclerViewIndexTypeClick{
        // Only position is used, and index and type are ignored. Rows map to the last like reply's
        // list.
        override fun click(index: Int, position: Int, type: Int) {
            goBookContent(likeBookDataBean!!.list!!.get(position).id,likeBookDataBean!!.list!!.get(position))
        }
    }

    /**
     * As a property it is set at construction, before onCreate can reach getAuthorOther.
     */
    private val otherSize = 2
    /**
     * Asks to log in (userState -1) or to open VIP (1) before a locked chapter. dirItemClick calls
     * it only with those two values and ignores the result.
     */
    private fun chapterState(userState: Int, index: Int): Boolean {
        var content = ""
        var message = ""
        var state = false
        if (userState == -1) {
            content = "是否登录"
            message = "阅读该章节需要您登录，是否立即登录"
        } else if (userState == 1) {
            content = "是否开通VIP"
            message = "章节需要开通VIP才能阅读"
        } else state = true
        // The confirm dialog is shown only for the two locked states.
        if (!state) {
            GetDialog.commonConfirmPop(mActivity, content, message, object : GetDialog.OnClick {
                override fun click(index: Int) {
                    // Button index 0 closes without action. Login returns under 2001 and the VIP
                    // web page under 2002.
                    if (index == 0) return
                    if (userState == -1) {
                        val intent = Intent(mActivity, LoginActivity::class.java)
                        startActivityForResult(intent, 2001)
                    } else if (userState == 1) {
                        val bundle = Bundle()
                        bundle.putString("url", QUtils.getUser().payurl)
                        bundle.putString("title", "开通VIP")
                        bundle.putString("type", "vip")
                        val intent = Intent(mActivity, NewWebView::class.java)
                        intent.putExtra("data", bundle)
                        startActivityForResult(intent, 2002)
                    } else ToastUtils.showMessage(mActivity, "请稍后再试！")
                }
            })
        }
        // true only for states other than -1 and 1.
        return state
    }

    /**
     * Refreshes the page after the reader, login or VIP screens return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful read updates both labels at once, before the reload below comes back.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == READ_CODE) {
                findViewById<TextView>(R.id.bookContent_tv_join).text = "已加入 "
                findViewById<TextView>(R.id.bookContent_tv_read).text = "继续阅读"
            } else {
                // After a successful login or VIP purchase, the directory is fetched again.
                if (requestCode == 2001 || requestCode == 2002)
                getBookDir()
            }
        }
        // Any return from the reader, OK or not, collapses the synopsis on the next draw and
        // reloads the book, so its page, zid and fav are refreshed.
        if (requestCode == READ_CODE) {
            isContentShow = false
            getBookContent(false)
        }
    }
}
