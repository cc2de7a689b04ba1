/*
 * Runs a paged novel reader: it reads the book from intent extras, loads the chapter directory
 * from the local SQL cache and then from the network, fetches chapter text (stored text first,
 * then the chapterRead request) and hands the chapter list to DrawView, which pages it onto
 * BookPageWidget. Touch callbacks from the widget go through touchListener to page turns, and at a
 * chapter boundary the neighbouring chapter's pay value chooses between turning, a coin purchase
 * dialog (2 or 3), a login prompt (-1) or a VIP prompt (1). Shared state lives in readBook and
 * mChapterLis, which the directory callbacks, showChapterName and the page callbacks all read and
 * overwrite. onCreate order matters: getParameter shows the loading dialog and fills readBook,
 * initSetAd may set advHeight, initView builds drawView with that height, and only then does
 * initData request chapters. Results from the login and VIP pages return through onActivityResult,
 * which reopens the gated chapter through userIsVip.
 */
package com.welsanex.book.read

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.AllAdvBean
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookBean
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.ChapterCacheBean
import com.welsanex.book.bean.ReadBook
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.read.adapter.ReadChapterAdapter
import com.welsanex.book.read.bean.ReadConfig
import com.welsanex.book.read.view.BookPageWidget
import com.welsanex.book.read.view.DrawView
import com.welsanex.book.services.CatchService
import com.welsanex.book.ui.activity.BookContentActivity
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.ui.view.LoadDialogFragment
import com.welsanex.book.utils.BrightnessTools
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.utils.ShareUtil
import com.welsanex.book.utils.SqlDataUtils
import com.welsanex.book.utils.StatusBarUtil
import com.welsanex.book.utils.ToastUtils
import java.util.Date
import java.util.HashMap

class BookReadActivity : BaseActivity() {
    /**
     * Log tag for Logger calls; it can be replaced through setTAG.
     */
    private var TAG = BookReadActivity::class.java.name
    @JvmField var readBook = ReadBook()
    private lateinit var bookWidget: BookPageWidget
    private lateinit var drawView: DrawView
    private lateinit var mChapterAdapter: ReadChapterAdapter
    /**
     * Full-screen loading dialog created in getParameter; showChapterName, a failed content
     * request and the opening gate prompt dismiss it, and getReadContent checks isAdded to tell
     * whether the reader is still opening.
     */
    private var loadDialog: DialogFragment? = null
    /**
     * Chapter directory in reading order; an index into it is also chapterIndex, the chapter seek
     * bar progress and gateIndex. getBookDir replaces it with the cached rows and then clears and
     * refills it from the network, and showChapterName overwrites single entries with fully loaded
     * chapters.
     */
    var mChapterLis: MutableList<Chapter> = java.util.ArrayList()
    /**
     * Page-turn mode buttons; the slot index, not the view name, is the mode passed to
     * setSlideMode, so slot 0 holds book_tv_slide2 and slot 1 holds book_tv_slide1.
     */
    private lateinit var tvSlides: Array<TextView?>
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them to decide
     * whether to reload the directory, mark the user VIP or reset the ad timer.
     */
    val REQUEST_LOGIN = 201 //登陆
    val REQUEST_VIP = 203 //充值vip
    /**
     * On a successful result, onActivityResult records the current time as the ad time and
     * switches readIsAd off.
     */
    val REQUEST_VIDEO = 204
    private var gateIndex = 0 // the chapter whose login/VIP gate opened the page; userIsVip loads it on return
    private val chapterEndAd = 5

    //广告设置
    private var readIsAd = false //控制是否显示广告
    /**
     * Pixel height reserved for the bottom banner; 0 means no banner. The reader page height is
     * screen height plus status bar height minus this value. initAdvHeight sets it and userIsVip
     * resets it to 0.
     */
    private var advHeight = 0;
    /**
     * Ad settings; stays null for VIP users and until the configured interval since the last ad
     * time has passed.
     */
    private var adBean: AllAdvBean? = null
    private var endAdIdex = 0;

    //章节动画
    private lateinit var anim_top_in: Animation
    private lateinit var anim_top_out: Animation
    private lateinit var anim_bottom_in: Animation
    private lateinit var anim_bottom_out: Animation
    private lateinit var anim_chapter_in: Animation
    private lateinit var anim_chapter_out: Animation

    /**
     * Line-spacing buttons; slot i is both the spacing index passed to ReadConfig.setSpace and the
     * index into the two image arrays below.
     */
    private lateinit var ivLineSpace: Array<ImageView?>
    /**
     * Selected and unselected images, indexed in step with ivLineSpace, so button i always shows
     * pair i.
     */
    private val lineChooseImg = intArrayOf(R.mipmap.icon_readbook_many_choose, R.mipmap.icon_readbook_in_choose, R.mipmap.icon_readbook_less_choose)
    private val lineNoChooseImg = intArrayOf(R.mipmap.icon_readbook_many_nochoose, R.mipmap.icon_readbook_in_nochoose, R.mipmap.icon_readbook_less_nochoose)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_read)
        StatusBarUtil.setFullScreen(mActivity, 1)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // finish() inside getParameter does not end onCreate, so the later setup steps still run
        // when the bookId is 0.
        getParameter()
        initSetAd()
        initView()
        initData()
    }

    /**
     * Shows the loading dialog, which showChapterName, a failed or empty content request or the
     * opening chapter's login/VIP prompt dismisses. Uses the "book" extra when present, otherwise
     * the "bookId" extra; a bookId of 0 closes the reader.
     */
    private fun getParameter() {
        // A dialog left from an earlier call is dismissed before it is replaced, so only one
        // loading dialog is ever attached.
        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager, "")
        // Auto-buy is switched off at every open, so getReadContent sends auto=0 and showBuyPop
        // asks before spending coins until the flag is set again.
        CatchUtils.updateAutoBuy("book", false)
        // A Book extra carries a resume point: chapterId becomes the first chapter to request and
        // chapter_page the page that showTopRead skips to.
        val serializableExtra = intent.getSerializableExtra("book") as Book?
        if (serializableExtra != null) {
            readBook.chapterId = serializableExtra.chapterId
            readBook.pageIndex = serializableExtra.chapter_page
            readBook.bookId = serializableExtra.id
            readBook.name = serializableExtra.name
            readBook.pic = serializableExtra.pic
            readBook.pay = serializableExtra.pay
        } else {
            // With only a bookId, chapterId stays 0, so getBookDir opens the first chapter of the
            // directory.
            readBook.bookId = intent.getIntExtra("bookId", 0)
        }
        if (readBook.bookId == 0) {
            finish()
        }
    }

    private fun initView() {
        setAnimation() //设置动画
        bindView() //添加控件监听

        setReaderView() //设置阅读器样式
    }

    /**
     * 其广告设置
     */
    fun initSetAd() {
        // Any exception in this block, including a null banner or readLast hit by !!, is caught
        // and printed, leaving readIsAd and the ad views as far as they had got.
        try {
            if (QUtils.getUser().vip != 1) {
                //章节广告
                val adTime = CatchUtils.getAdTime()
                // Times are in seconds since the epoch; ads run only when more than adsTime
                // seconds have passed since the stored ad time. Example: adTime 1000, now 1500,
                // adsTime 300 gives 500 > 300, so adBean is set.
                val l = Date().time / 1000
                val initBean = QUtils.getInitBean()
                if (initBean != null && l - adTime > initBean.adsTime) {
                    adBean = initBean.adsList;
                }
            }
            if (adBean != null) {
                readIsAd = true;
                // 开启阅读页广告
                if (adBean!!.banner!!.type == 1) {
                    // 开启信息流
                    val message = Message.obtain()
                    message.what = 69
                    message.arg1 = 1
                    handler.sendMessage(message)
                    // This must run before initView, because setReaderView passes advHeight to
                    // DrawView and shortens the page by it.
                    initAdvHeight() // 初始化 广告
                }
                //章节信息流
                if (adBean!!.readLast!!.type == 1) {
                    hintAd()
                }
            } else {
                // Without ads, the banner area and remove-ad button are hidden and advHeight stays
                // 0, so the page uses the full height.
                readIsAd = false;
                findViewById<ConstraintLayout>(R.id.read_advertising).visibility = View.GONE
                findViewById<TextView>(R.id.remove_ad).visibility = View.GONE
            }
        } catch (e: Exception) {
            println("广告信息异常")
        }
    }

    /**
     * The animations are lateinit and are needed by every menu show or hide, so this runs in
     * initView before any touch can arrive.
     */
    private fun setAnimation() {
        anim_top_in = AnimationUtils.loadAnimation(this, R.anim.read_top_in)
        anim_top_out = AnimationUtils.loadAnimation(this, R.anim.read_top_out)
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.read_bottom_in)
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.read_bottom_out)
        anim_chapter_in = AnimationUtils.loadAnimation(this, R.anim.chapter_in)
        anim_chapter_out = AnimationUtils.loadAnimation(this, R.anim.chapter_out)

    }

    /**
     * 添加监听（事件）
     */
    private fun bindView() {
        // The MyClick argument is the position that click receives: 0/1/2 for
        // smaller/larger/normal text, 0 to 4 for the themes, and 1 for the previous-chapter button
        // versus 2 for next.
        findViewById<TextView>(R.id.book_tv_tvSizeReduce).background =
            QUtils.getGradientDrawable(this, 11, R.color.search_all_ranking4)
        findViewById<TextView>(R.id.book_tv_tvSizePlus).background =
            QUtils.getGradientDrawable(this, 11, R.color.search_all_ranking4)
        findViewById<TextView>(R.id.tv_book_back).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.book_tv_more).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.book_tv_direct).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.book_tv_night).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.book_tv_setting).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.book_tv_sort).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.book_tv_refresh).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.tv_chapter_location).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.book_tv_tvSizeReduce).setOnClickListener(MyClick(0))
        findViewById<TextView>(R.id.book_tv_tvSizePlus).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.book_tv_tvSizeNormal).setOnClickListener(MyClick(2))
        findViewById<ImageView>(R.id.book_view_theme1).setOnClickListener(MyClick(0))
        findViewById<ImageView>(R.id.book_view_theme2).setOnClickListener(MyClick(1))
        findViewById<ImageView>(R.id.book_view_theme3).setOnClickListener(MyClick(2))
        findViewById<ImageView>(R.id.book_view_theme4).setOnClickListener(MyClick(3))
        findViewById<ImageView>(R.id.book_view_theme5).setOnClickListener(MyClick(4))
        findViewById<TextView>(R.id.tv_top_chapter).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.tv_bottom_chapter).setOnClickListener(MyClick(2))
        findViewById<TextView>(R.id.book_tv_details).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_book_download).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.remove_ad).setOnClickListener(MyClick())
        findViewById<View>(R.id.ad_click).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.remove_ad).background =
            QUtils.getGradientDrawable(mActivity, 15, R.color.btransparent50)
        //间距
        ivLineSpace = arrayOfNulls(3)
        // Each line-spacing button is registered with its slot index, which click hands to
        // ReadConfig.setSpace and setLineSpaceImg.
        ivLineSpace[0] = findViewById(R.id.book_iv_lineSpace1)
        ivLineSpace[1] = findViewById(R.id.book_iv_lineSpace2)
        ivLineSpace[2] = findViewById(R.id.book_iv_lineSpace3)
        for (i in ivLineSpace.indices) {
            ivLineSpace[i]!!.setOnClickListener(MyClick(i))
        }
        //翻书类型
        tvSlides = arrayOfNulls(4)
        // The first two slots hold slide2 then slide1, so tapping book_tv_slide2 selects mode 0.
        tvSlides[0] = findViewById(R.id.book_tv_slide2)
        tvSlides[1] = findViewById(R.id.book_tv_slide1)
        tvSlides[2] = findViewById(R.id.book_tv_slide3)
        tvSlides[3] = findViewById(R.id.book_tv_slide4)
        for (i in tvSlides.indices) {
            tvSlides[i]!!.setOnClickListener(MyClick(i))
        }
        //目录
        var linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // The adapter starts with no data; getBookDir fills it with setData once a directory is
        // loaded.
        mChapterAdapter =
            ReadChapterAdapter(this, null, recycleViewClickListener, 0)
        findViewById<RecyclerView>(R.id.book_rv_chapter).layoutManager =
            linearLayoutManager
        findViewById<RecyclerView>(R.id.book_rv_chapter).adapter = mChapterAdapter
    }

/**
 * 第一次刚进来
 * 1.设置控件
 * 2.设置监听
 * */
    private fun setReaderView() {
        //控件初始化
        bookWidget = findViewById<BookPageWidget>(R.id.read_widget)
        // DrawView receives advHeight when it is built; later height changes reach the page only
        // through bookWidget.initPage.
        drawView = DrawView(this, advHeight)
        //系统监听
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_TIME_TICK)
        // Registered only after drawView exists, since onReceive calls into drawView and a sticky
        // battery broadcast is delivered as soon as the receiver registers. onDestroy unregisters
        // it.
        registerReceiver(myReceiver, filter)
        //夜间模式下设置背景色
        bookWidget.setBgColor(getColor(ReadConfig.bgColor))
        findViewById<ConstraintLayout>(R.id.read_advertising).setBackgroundColor(getColor(ReadConfig.bgColor))
        bookWidget.setTouchListener(touchListener)
        // Example: screen height 1920, status bar 60 and advHeight 210 give a page 1770 pixels
        // high.
        bookWidget.initPage(ScreenUtils.getHeight(mActivity)+ScreenUtils.stateHeight - advHeight)//给阅读器设置宽高（给canvers用的）
        //阅读器
        drawView.pageWidget = bookWidget
        drawView.initState()
        setSlideMode(ReadConfig.pageMode) // 设置翻书的动画样式
        //亮度设置
        val nowBrightnessValue = BrightnessTools.getScreenBrightness(mActivity)
        // The bar is set to the current brightness before its listener is attached, so this
        // assignment does not call setBrightness.
        findViewById<SeekBar>(R.id.book_pb).progress = nowBrightnessValue
        findViewById<TextView>(R.id.book_tv_name).text = readBook.name
        findViewById<LinearLayout>(R.id.chapter_change_layout).background =
            QUtils.getGradientDrawable(
                mActivity, 5, R.color.read_menu_bg
            )
        findViewById<SeekBar>(R.id.book_pb).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int, fromUser: Boolean
            ) {
                BrightnessTools.setBrightness(mActivity, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        findViewById<SeekBar>(R.id.sb_chapter_plan).setOnSeekBarChangeListener(SeekBarListener(this))
    }


    /**
     * 网络获取数据
     *   1.获取目录
     *   2.获取章节内容
     * */
    private fun initData() {
        // getBookDir loads the directory and also requests the first chapter's content from each
        // of its two sources.
        getBookDir()

        if (readBook.chapterId != 0) {
        }
    }

    /**
     * Setting isMenuShow makes the next page-turn tap close the menus instead of turning.
     */
    private fun showReadSetting() {
        readBook.isMenuShow = true
        findViewById<LinearLayout>(R.id.book_layout_top).startAnimation(anim_top_in)
        findViewById<ConstraintLayout>(R.id.book_layout_bottom).startAnimation(anim_bottom_in)
        findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.book_layout_bottom).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.book_tv_night).visibility = View.VISIBLE
        showSystemUI()
    }

    /**
     * Each panel animates out only when it is visible, so calling this with the menus already
     * closed starts no animation; the night button and full-screen mode are reset either way.
     */
    fun hideReadSetting() {
        readBook.isMenuShow = false
        if (findViewById<ConstraintLayout>(R.id.book_layout_bottom).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.book_layout_bottom).startAnimation(anim_bottom_out)
            findViewById<ConstraintLayout>(R.id.book_layout_bottom).visibility = View.GONE
        }
        if (findViewById<LinearLayout>(R.id.book_layout_top).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.book_layout_top).startAnimation(anim_top_out)
            findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.GONE

        }
        if (findViewById<ConstraintLayout>(R.id.book_layout_chapterList).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.book_layout_chapterList).startAnimation(
                anim_chapter_out
            )
            findViewById<ConstraintLayout>(R.id.book_layout_chapterList).visibility = View.GONE
        }
        if (findViewById<ConstraintLayout>(R.id.book_layout_setting).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.book_layout_setting).startAnimation(anim_bottom_out)
            findViewById<ConstraintLayout>(R.id.book_layout_setting).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.book_tv_night).visibility = View.GONE
        StatusBarUtil.setFullScreen(mActivity, 1)
    }


    /**
     * 显示标题栏
     */
    private fun showSystemUI() {
        // Assigning systemUiVisibility replaces every earlier flag, so hide flags are dropped and
        // the bars show, while the layout flags keep content drawn under the status bar.
        val decorView: View = window.decorView
        val uiOptions =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }

    override fun click(view: View?, position: Int) {
        when (view!!.id) {
            R.id.tv_book_back -> {
                // When addToShelf shows the shelf dialog the activity stays open; otherwise it
                // returns result code 2005 and finishes, and finish also saves the reading record.
                if (!addToShelf()) {
                    setResult(2005)
                    finish()
                }
            }
            R.id.tv_chapter_location -> {
                toChapterLocation()
            }
            R.id.book_tv_more -> {
                this.showShareDialog()
            }
            R.id.book_tv_direct -> {
                findViewById<LinearLayout>(R.id.book_layout_top).startAnimation(anim_top_out)
                findViewById<ConstraintLayout>(R.id.book_layout_bottom).startAnimation(
                    anim_bottom_out
                )
                findViewById<ConstraintLayout>(R.id.book_layout_chapterList).startAnimation(
                    anim_chapter_in
                )
                findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.book_layout_bottom).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.book_layout_chapterList).visibility =
                    View.VISIBLE
                // The directory highlights the chapter and position DrawView is showing, not
                // readBook.chapterIndex.
                mChapterAdapter.setCurrentId(
                    drawView.currentId, drawView.currentPosition
                )
            }
            R.id.book_tv_night -> {
                // The config flag flips first, so setNight picks the icon for the new mode before
                // the page is redrawn in it.
                ReadConfig.changeNightLight()
                setNight(ReadConfig.night)
                drawView.refresh()
            }
            R.id.book_tv_setting -> {
                findViewById<LinearLayout>(R.id.book_layout_top).startAnimation(anim_top_out)
                findViewById<ConstraintLayout>(R.id.book_layout_bottom).startAnimation(
                    anim_bottom_out
                )
                findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.book_layout_bottom).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.book_layout_setting).startAnimation(
                    anim_bottom_in
                )
                findViewById<ConstraintLayout>(R.id.book_layout_setting).visibility = View.VISIBLE
            }
            R.id.book_tv_sort -> {
                //章节列表排序
                if ((findViewById<TextView>(R.id.book_tv_sort)).text == "倒序") {
                    (findViewById<TextView>(R.id.book_tv_sort)).text = "顺序"
                    mChapterAdapter.setSort()
                } else {
                    (findViewById<TextView>(R.id.book_tv_sort)).text = "倒序"
                    mChapterAdapter.setSort()
                }
            }
            R.id.book_tv_slide1, R.id.book_tv_slide2,  // 翻书类型
            R.id.book_tv_slide3, R.id.book_tv_slide4 -> setSlideMode(position)
            // setSpace returns whether the spacing changed; only then is the current chapter
            // paginated again from the current position and the images updated.
            R.id.book_iv_lineSpace1, R.id.book_iv_lineSpace2, R.id.book_iv_lineSpace3 -> if (ReadConfig
                    .setSpace(position)
            ) {
                drawView.changeSize(drawView.currentPosition, true)
                setLineSpaceImg(position)
            }
            R.id.book_tv_tvSizeReduce, R.id.book_tv_tvSizePlus, R.id.book_tv_tvSizeNormal -> {
                //字体设置
                val sizeChanged = when (position) {
                    0 -> ReadConfig.reduceTvSize()
                    1 -> ReadConfig.plusTvSize()
                    else -> ReadConfig.normalTvSize()
                }
                if (position == 0 && !sizeChanged) {
                    ToastUtils.showMessage(mActivity, "字体不能再小啦~")
                } else if (position == 1 && !sizeChanged) {
                    ToastUtils.showMessage(mActivity, "字体不能再大啦~")
                }
                if (sizeChanged) {
                    findViewById<TextView>(R.id.book_tv_tvSize).text =
                        ReadConfig.tvSize.toString() + ""
                    drawView.changeSize(drawView.currentPosition, true)
                }
            }
            R.id.book_view_theme1, R.id.book_view_theme2, R.id.book_view_theme3, R.id.book_view_theme4, R.id.book_view_theme5 -> {
                //切换主题
                ReadConfig.setTheme(position)
                bookWidget.setBgColor(getColor(ReadConfig.bgColor))
                findViewById<ConstraintLayout>(R.id.read_advertising).setBackgroundColor(getColor(ReadConfig.bgColor))
                bookWidget.initPage(ScreenUtils.getHeight(mActivity)+ScreenUtils.stateHeight - advHeight)//给阅读器设置宽高（给canvers用的）
                drawView.refresh()
            }
            R.id.tv_top_chapter, R.id.tv_bottom_chapter -> {
                // Example: at chapterIndex 0, the previous button gives -1 and shows the
                // first-page toast; at chapterIndex 9 of 10 chapters, next gives 10 and shows the
                // last-page toast.
                val index = readBook.chapterIndex + (if (position == 1) -1 else 1)
                if (index < 0 || index >= mChapterLis.size) {
                    Toast.makeText(mActivity, if (position == 1) "已经是第一页了" else "已经是最后一页了", Toast.LENGTH_SHORT).show()
                    return
                }
                changeChapter(index)
            }
            R.id.book_tv_details -> {
                //前往书详情
                val intent = Intent(mActivity, BookContentActivity::class.java)
                intent.putExtra("id", readBook.bookId)
                intent.putExtra("book", Book())
                startActivity(intent)
            }
            R.id.tv_book_download -> {
                // Downloads need year_vip to be non-zero and are refused for books with pay 2.
                if (QUtils.getUser().year_vip == 0) {
                    ToastUtils.showMessage(mActivity, "只支持年费会员下载")
                    return
                }
                if (readBook.pay == 2) {
                    ToastUtils.showMessage(mActivity, "收费书籍不支持下载")
                    return
                }
                beginDownload()
            }
            R.id.remove_ad, R.id.ad_click -> {
                // Tapping the ad only stores the current page in pageIndex; the next
                // showChapterName then turns forward to it through showTopRead.
                readBook.pageIndex = drawView.pageNum
            }
            else -> {
            }
        }
    }

    /**
     * 小说下载
     */
    private fun beginDownload() {
        // The SQL lookups run on a background thread. On a first download the book row and every
        // chapter row are written and beginDownload runs again, which then finds the row and
        // starts CatchService; if addCacheBook returns 0 or less, nothing starts.
        val thread = Thread(object : Runnable {
            override fun run() {
                val bean = SqlDataUtils.selectCacheById(readBook.bookId)
                // An id of 0 means the book has no cache row yet.
                if (bean.id.toInt() == 0) { //第一次下载
                    val book = BookBean()
                    book.id = readBook.bookId.toLong()
                    book.name = readBook.name
                    book.book_read_type = 1
                    book.book_img = readBook.pic
                    val cacheBook = SqlDataUtils.addCacheBook(book)
                    if (cacheBook > 0) {
                        addCacheChapter(cacheBook)
                    }
                } else {
                    val intent = Intent(mActivity, CatchService::class.java)
                    intent.putExtra("id", readBook.bookId)
                    startService(intent)
                }
            }
        })
        thread.start()
    }

    /**
     * 全目录缓存
     */
    fun addCacheChapter(b_id: Int) {
        // Writes one cache row per chapter with c_index keeping the directory order and the
        // chapter's pic as the url, and stores the returned row id back into Chapter.id before
        // calling beginDownload again.
        for (i in mChapterLis.indices) {
            val chapterList = mChapterLis[i]
            val chapterBean = ChapterCacheBean()
            chapterBean.b_id = b_id
            chapterBean.bookId = readBook.bookId
            chapterBean.chapterId = chapterList.zid
            chapterBean.url = chapterList.pic
            chapterBean.c_name = chapterList.name
            chapterBean.c_index = i
            val cacheList = SqlDataUtils.addCacheList(
                chapterBean
            )
            mChapterLis[i].id = cacheList
        }
        beginDownload()
    }

    /**
     * A chapter with zid 0 has no id to request, so it is ignored.
     */
    private fun changeChapter(position: Int) {
        if (mChapterLis[position].zid == 0) {
            return
        }
        isChapterState(position) // 判断章节权限
        // Setting progress from code also reaches SeekBarListener, which only updates the chapter preview.
        findViewById<SeekBar>(R.id.sb_chapter_plan).progress = position
    }

    /**
     * Exactly one button, the one at index, shows its selected image; all others show their
     * unselected image.
     */
    private fun setLineSpaceImg(index: Int) {
        for (i in ivLineSpace.indices) {
            ivLineSpace[i]!!.setBackground(

                ResourcesCompat.getDrawable(
                    resources, if (i == index) lineChooseImg[i] else lineNoChooseImg[i], null
                )
            )
        }
    }

    /**
     * Highlights the chosen slot, saves the mode in ReadConfig so it persists and applies it to
     * the widget.
     */
    private fun setSlideMode(index: Int) {
        for (i in tvSlides.indices) {
            tvSlides[i]!!.setBackground(
                if (i == index) QUtils.getGradientDrawable(
                    mActivity, 13, R.color.search_all_ranking4
                ) else null
            )
        }
        ReadConfig.setPageMode(index)
        bookWidget.setPageMode(index)
    }

    private fun setNight(isNight: Boolean) {
        if (isNight) {
            (findViewById<ImageView>(R.id.book_tv_night)).setImageResource(R.mipmap.icon_daytime) // 白天切换
        } else findViewById<ImageView>(R.id.book_tv_night).setImageResource(R.mipmap.icon_night)
    }

    //******************************** 阅读器交互设置 *************************************************//**
    inner class ChapterSeekBarListener : SeekBar.OnSeekBarChangeListener {
        var i :Int =0
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            i++
            if (i > 5){
                i = 0
                changeChapter(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }

    }
    /**
     * Every touch from BookPageWidget arrives here; the page-turn methods return true only when
     * DrawView actually turned, which the widget receives as the result.
     */
    private var touchListener: BookPageWidget.TouchListener = object : BookPageWidget.TouchListener {
        /**
         * 中间
         */
        override fun center() {
            // Taps are ignored while a page animation runs.
            if (bookWidget.isRunning) {
                return
            }
            if (readBook.isMenuShow) {
                hideReadSetting()
            } else {
                showReadSetting()
            }
        }

        /**
         * 取消事件
         */
        override fun cancel() {
            println("阅读器  cancel  ")
            drawView.cancelPage()
        }

        /**
         * 点击  下一页
         */
        override fun nextPage(): Boolean {
            return nextPageImpl()
        }

        /**
         * 点击  上一页
         */
        override fun prePage(): Boolean {
            return prePageImpl()
        }

        /**
         * 滚动完成
         */
        override fun scrollComplete() {
            // The seek bar follows the chapter only when the scroll leaves DrawView at a chapter's
            // first page; readBook.chapterIndex is synced on every completed scroll.
            if (drawView.isBeforePage) {
                findViewById<SeekBar>(R.id.sb_chapter_plan).progress =
                    drawView.chapterIndex
            }
            readBook.chapterIndex = drawView.chapterIndex
        }

        /**
         * 触摸事件开始
         */
        override fun move() { 
            println("阅读器  move  ")
            // Any touch hides the list ad container.
            if (findViewById<FrameLayout>(R.id.list_adContainer).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.list_adContainer).visibility = View.GONE
            }
        }

        // Checks run in order: a running animation, open menus, then, on the first page of a
        // chapter, whether the previous chapter needs coins (pay 2 or 3), in which case the buy
        // dialog opens instead of turning.
        private fun prePageImpl(): Boolean {
            Logger.i(TAG, "阅读器page    " + drawView.pageNum)
            if (bookWidget.isRunning) {
                return false
            }
            if (readBook.isMenuShow) {
                hideReadSetting()
                return false
            }
            if (drawView.isBeforePage) {
                var chapterList = mChapterLis[drawView.chapterIndex-1]
                if (chapterList.pay == 2 || chapterList.pay == 3) { // 购买书币
                    showBuyPop(chapterList, drawView.chapterIndex - 1)
                    return false
                }
            }
            // DrawView result codes: 0 turned, 1 already on the first page, anything else the
            // chapter is still loading.
            when (drawView.prePage()) {
                0 -> return true
                1 -> // 第一页
                    Toast.makeText(mActivity, "已经是第一页了", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(
                    mActivity, "章节加载中", Toast.LENGTH_SHORT
                )
                    .show()
            }
            return false
        }
        // Unlike prePageImpl, the next-chapter gate is checked before the animation and menu
        // checks, so on the last page a coin chapter opens the buy dialog and a pay -1 or 1
        // chapter opens the login or VIP prompt even while the menus are open.
        private fun nextPageImpl(): Boolean {
            Logger.i(TAG, "阅读器page    " + drawView.pageNum)
            if (drawView.isLastPage) {
                val chapterList = mChapterLis[drawView.chapterIndex + 1]
                if (chapterList.pay == 2 || chapterList.pay == 3) { // 购买书币
                    showBuyPop(chapterList, drawView.chapterIndex+1)
                    return false
                }
                if (chapterList.pay == -1 || chapterList.pay == 1) {
                    isChapterState()
                    return false
                }
            }
            if (bookWidget.isRunning) {
                return false
            }
            if (readBook.isMenuShow) {
                hideReadSetting()
                return false
            }

            // Same result codes as prePage: 0 turned, 1 already on the last page, anything else
            // still loading.
            when (drawView.nextPage()) {
                0 -> return true
                1 -> // 最后一页
                    Toast.makeText(mActivity, "已经是最后一页了", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(mActivity, "章节加载中", Toast.LENGTH_SHORT)
                    .show()
            }
            return false
        }


    }

    /**
     * A row tapped in the directory opens the chapter at once when it has text and the SQL cache
     * holds its text for this book; otherwise isChapterState either fetches it or shows the login
     * or VIP gate.
     */
    private var recycleViewClickListener: ReadChapterAdapter.RecycleViewClickListener = object : ReadChapterAdapter.RecycleViewClickListener {
        override fun click(position: Int) {
            var postion = position
            if (findViewById<TextView>(R.id.book_tv_sort).text != "倒序") {
                // Example: with 100 chapters in the mirrored order, tapping row 0 opens chapter
                // 99.
                postion = mChapterLis.size - position - 1
            }
            hideReadSetting()
            findViewById<SeekBar>(R.id.sb_chapter_plan).progress = postion
            if (!QUtils.isEmpty(mChapterLis[postion].text)) // 有缓存
            {
                val hasCache =
                    SqlDataUtils.selectTextCache(mChapterLis[postion].zid, readBook.bookId)
                if (hasCache) {
                    // On the cached path readState takes the chapter's own pay value and DrawView
                    // opens the list directly, with no network request.
                    readBook.readState = mChapterLis[postion].pay
                    readBook.chapterIndex = postion
                    drawView.openBook(mChapterLis, postion, true)
                }else{
                    isChapterState(postion)
                }
            }else{
                isChapterState(postion)
            }
        }
    }

    private val myReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                // A missing level extra reads as 0.
                drawView.updateBattery(intent.getIntExtra("level", 0)) // 电量有变化
            } else if (intent.action == Intent.ACTION_TIME_TICK) {
               drawView.updateTime()
            }
        }
    }

    /**
     * The listener can be swapped through this pair; the setter only replaces the field.
     */
    fun getTouchListener(): BookPageWidget.TouchListener {
        return touchListener
    }

    fun setTouchListener(listener: BookPageWidget.TouchListener) {
        touchListener = listener
    }

    /**
     * Sets readBook.chapterId first, so any later content request fetches this chapter. The check
     * is strict: a user with 10 coins cannot buy a 10-coin chapter and gets the top-up prompt.
     * With auto-buy on, getReadContent runs straight away and sends auto=1.
     */
    fun showBuyPop(chapter: Chapter, index:Int, isOpen:Boolean = false) {
        readBook.chapterId = chapter.zid
        if ((chapter.user?.cion ?: 0) > chapter.cion) { // 书币
            if(CatchUtils.getAutoBuy("book")){ // 自动购买
                getReadContent(isOpen, index)
                return
            }
            // The success toast is shown when the dialog is confirmed, before buyChapterData sends
            // the purchase request.
            GetDialog.showGoldPuyWindow(mActivity, chapter.cion,chapter.user?.cion ?: 0, "book",object :GetDialog.OnClick{
                override fun click(position: Int) {
                    ToastUtils.showMessage(mActivity, "购买成功")
                    buyChapterData(chapter.zid, index, isOpen)
                }
            })
        } else {
            GetDialog.commonConfirmPop(mActivity, "章节购买", "书币不足,是否去充值?", object : GetDialog.OnClick {
                override fun click(position: Int) {
                    if (position == 1) {
                        val bundle = Bundle()
                        bundle.putString("url", QUtils.getUser().payurl)
                        bundle.putString("title", "充值书币")
                        bundle.putString("type", "cion")
                        val intent = Intent(mActivity, NewWebView::class.java)
                        intent.putExtra("data", bundle)
                        // Request code 100 has no branch in onActivityResult, so coming back from
                        // the top-up page changes nothing here.
                        startActivityForResult(intent, 100)
                    }
                }
            })
        }
    }

    /**
     * After a successful purchase the content request reads readBook.chapterId, which showBuyPop
     * already set to the same zid; isOpen and index pass through, so an opening purchase opens the
     * book and any other one appends the chapter.
     */
    fun buyChapterData(chapterId:Int, index:Int, isOpen:Boolean) {
        val map = mutableMapOf<String, Any>()
        map["did"] = readBook.bookId
        map["zid"] = chapterId
        RClient.getImpl(mActivity).bookBuy(map,
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    getReadContent(isOpen, index)
                }
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }
            })
    }

    /**
     * Message 1003 carries a chapter index in arg1; that chapter is requested with isOpen false,
     * so DrawView appends it through addChapter instead of reopening the book.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            1003 -> { // 请求指定章节内容
                readBook.chapterId = mChapterLis[msg.arg1].zid
                Logger.i(TAG, mChapterLis[msg.arg1].zid.toString() + "准备请求的章节ID " + msg.arg1)
                getReadContent(false, msg.arg1)
            }
            else -> {}
        }
    }

    /**
     * 目录
     */
    private fun getBookDir() {
        // 先尝试加载已取得数据
        val cacheBook = SqlDataUtils.selectCacheById(readBook.bookId)
        // A cached book opens from its stored rows before the network answers. Its chapterId
        // defaults to the first chapter, and indexOfFirst gives -1 for an id that is not in the
        // list, which max clamps to 0.
        if (cacheBook.id.toInt() != 0) {
            val chapterCahceList = SqlDataUtils.selectChapterCacheList(cacheBook.id.toInt())
            mChapterLis = chapterCahceList.toMutableList()
            if (chapterCahceList.size > 0) {
                if (readBook.chapterId == 0) {
                    readBook.chapterId = mChapterLis[0].zid
                }
                readBook.chapterIndex = Math.max(0, mChapterLis.indexOfFirst { it.zid == readBook.chapterId })
                getReadContent( true, readBook.chapterIndex)
                findViewById<TextView>(R.id.book_tv_chapterSum).text = resources.getString(R.string.chapter_dir, mChapterLis.size)
                mChapterAdapter.setData(mChapterLis, QUtils.getUser().vip != 1)
                //章节进度条
                findViewById<SeekBar>(R.id.sb_chapter_plan).max = mChapterLis.size - 1
            }
        }
        // The network directory is always requested as well and replaces the whole list on
        // success, keeping mChapterLis as the same list object.
        val params: MutableMap<String, Any> = HashMap()
        params["id"] = readBook.bookId
        RClient.getImpl(mActivity, false).bookDir(params, object : ResponseCallBack<BaseBean<Chapter>>() {
            override fun success(resultBean: BaseBean<Chapter>?) {
                mChapterLis.clear()
                mChapterLis.addAll(resultBean!!.list!!)
                // A chapterId missing from the new list requests no content and leaves
                // chapterIndex unchanged. With chapterId 0, getReadContent skips the stored-text
                // lookup and requests chapter 0 from the server.
                if (readBook.chapterId != 0) {
                    for (i in mChapterLis.indices) {
                        if (mChapterLis[i].zid == readBook.chapterId) {
                            readBook.chapterIndex = i
                            getReadContent( true, i)
                            break
                        }
                    }
                } else {
                    getReadContent(true, 0)
                }
                val list = resultBean.list!!
                // These are the same Chapter objects added to mChapterLis, so c_state 1 marks
                // cached text in both lists.
                for (i in list.indices) { // 缓存
                    if (SqlDataUtils.selectTextCache(list[i].zid, readBook.bookId)) {
                        list[i].c_state = 1
                    }
                }
                findViewById<TextView>(R.id.book_tv_chapterSum).text = resources.getString(R.string.chapter_dir, mChapterLis.size)
                mChapterAdapter.setData(resultBean.list!!, QUtils.getUser().vip != 1)

                //章节进度条
                findViewById<SeekBar>(R.id.sb_chapter_plan).max = mChapterLis.size - 1
                // The directory scrolls to the current chapter once it is filled.
                toChapterLocation()
            }

            override fun fail(msg: String?) {
                Logger.i(TAG, msg)
            }
        })
    }

    /**
     * Scrolls so the current chapter's row is at the top; the index is used as is, without
     * mirroring for the reversed sort order.
     */
    private fun toChapterLocation() {
        (findViewById<RecyclerView>(R.id.book_rv_chapter).getLayoutManager() as LinearLayoutManager)
            .scrollToPositionWithOffset(readBook.chapterIndex, 0)
    }

    /**
     * 章节内容
     */
    private fun getReadContent(isOpen: Boolean, position: Int = 1) {
        // Stored text for this chapter and book skips the network request; with chapterId 0 the
        // lookup is skipped.
        if (readBook.chapterId != 0){ // 阅读到哪里了
            // 先尝试加载已取得数据
            val chapterCahce = SqlDataUtils.selectChapterText(readBook.chapterId, readBook.bookId)
            if (chapterCahce.text != "") {
                Logger.i("readActivity", "章节读取缓存信息")
                showChapterName(chapterCahce, isOpen, position)
                return
            }
        }
        // The server receives the auto-buy choice as 1 or 0, so it can charge coins without
        // asking; ispay 1 in the reply reports such a purchase.
        val autoBuy = if (CatchUtils.getAutoBuy("book")) 1 else 0
        val params: MutableMap<String, Any> = HashMap()
        params["bid"] = readBook.bookId
        params["zid"] = readBook.chapterId
        params["auto"] = autoBuy
        RClient.getImpl(mActivity, false).chapterRead(params, object : ResponseCallBack<Chapter?>() {
            override fun success(resultBean: Chapter?) {
                // A null reply dismisses the loading dialog and reports an error without touching
                // the list.
                if(resultBean == null){
                    loadDialog?.dismiss()
                    ToastUtils.showMessage(mActivity, "加载异常")
                    return
                }
                readBook.chapter = resultBean
                if (resultBean.ispay == 1) {
                    ToastUtils.showMessage(mActivity, "花费" + resultBean.cion + "书币自动购买章节")
                }
                // For pay -1 or 1, nothing is drawn; readState records the chapter's state, and while
                // the reader is still opening (loading dialog up) the login or VIP prompt is shown.
                if (resultBean.pay == -1 || resultBean.pay == 1) {
                    readBook.readState = resultBean.pay
                    if (loadDialog?.isAdded == true) {
                        loadDialog!!.dismiss()
                        chapterState(resultBean)
                    }
                }else{
                    // Any other pay value, including 2 and 3, goes on to showChapterName, which
                    // itself routes pay 2 or 3 to the buy dialog when opening.
                    showChapterName(resultBean, isOpen, position)
                }
            }

            override fun fail(msg: String?) {
                Logger.i(TAG, msg)
                if (loadDialog != null) {
                    loadDialog!!.dismiss()
                }
            }
        })
    }

    /**
     * Dismisses the loading dialog and stores the chapter in the list before drawing. On an empty
     * list, add at position needs position 0; otherwise the entry at position is replaced. Opening
     * with a coin chapter keeps the top bar visible and shows the buy dialog with isOpen true, so
     * a purchase finishes as an opening. Otherwise an opening resets the view through openBook and
     * any other load appends through addChapter; showTopRead then skips to a saved page.
     */
    private fun showChapterName(
        chapterList: Chapter, isOpen: Boolean, position: Int
    ) {
        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
        if (mChapterLis.size == 0) {
            mChapterLis.add(position, chapterList)
        } else {
            mChapterLis[position] = chapterList
        }
        if (isOpen) { // isOpen - 是否刚进入
            if (chapterList.pay == 2 || chapterList.pay == 3) {
                findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.VISIBLE
                showBuyPop(chapterList, position, true)
                return
            }
            findViewById<LinearLayout>(R.id.book_layout_top).visibility = View.GONE
            readBook.chapterIndex = position
            drawView.openBook(mChapterLis, position, true)
        } else {
            drawView.addChapter(position)
        }
        if (bookWidget.visibility == View.GONE) {
            bookWidget.visibility = View.VISIBLE
        }
        showTopRead()
    }


    /**
     * 推荐或错误提交
     */
    private fun recommendOrError(type: Int, bookId: Int) {
        // Type 1 sends a recommendation for the book; type 2 reports an error and also sends the
        // current chapterId.
        val map = mutableMapOf<String, Any>()
        map["type"] = type
        map["bid"] = bookId
        if (type == 2) {
            map["zid"] = readBook.chapterId
        }
        RClient.getImpl(mActivity, true).bookInit(
            map,
            object : ResponseCallBack<Any>() {
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity, "提交成功")
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity, msg!!)
                }

            })
    }

    /**
     * 查询下一章节状态
     */
    private fun isChapterState(): Boolean {
        // Looks at the chapter after DrawView's current one and returns true only when it showed a
        // login or VIP prompt.
        println("下一章节 ")
        var chapterList = mChapterLis[drawView.chapterIndex + 1]
        if (chapterList.pay != 1 && chapterList.pay != -1) {
            return false
        }
        chapterState(chapterList)
        return true
    }


    fun isChapterState(position: Int) {
        // Chapters other than pay -1 and 1 load from scratch at position; the page on screen stays
        // until the chapter opens. pay -1 and 1 raise the login or VIP dialog instead.
        val chapterList = mChapterLis[position] // 要切换的章节
        if (chapterList.pay != -1 && chapterList.pay != 1)
        {
            readBook.chapterId = chapterList.zid
            readBook.readState = 1
            getReadContent( true, position)
        } else {
            chapterState(chapterList)
        }
    }

    /**
     * Returns false after showing the prompt for pay -1 (login) or 1 (VIP) and true, with no
     * dialog, for any other pay value. Choosing the confirm button records the chapter's directory
     * index in gateIndex before starting the login or VIP page, so userIsVip knows what to reopen.
     */
    private fun chapterState(chapterList: Chapter): Boolean {
        var message: String
        var yesName = ""
        var readButton = false
        if (chapterList.pay == -1) {
            yesName = "是否登录"
            message = "阅读该章节需要您登录，是否立即登录"
        } else if (chapterList.pay == 1) {
            yesName = "是否开通VIP"
            message = "当前章节需要开通VIP才能继续阅读"
        } else {
            readButton = true
            message = ""
        }
        if (!readButton) GetDialog.commonConfirmPop(
            mActivity, yesName,
            message,
            object : GetDialog.OnClick {
                override fun click(position: Int) {
                    when (position) {
                        0 -> return
                        else -> {
                            gateIndex = mChapterLis.indexOfFirst { it.zid == chapterList.zid }
                            if (chapterList.pay == -1) { //去登陆
                                val intent = Intent(mActivity, LoginActivity::class.java)
                                startActivityForResult(intent, REQUEST_LOGIN)
                            } else if (chapterList.pay == 1) { //开通会员
                                val bundle = Bundle()
                                bundle.putString("url", QUtils.getUser().payurl)
                                bundle.putString("title", "开通VIP")
                                bundle.putString("type", "vip")
                                val intent = Intent(mActivity, NewWebView::class.java)
                                intent.putExtra("data", bundle)
                                startActivityForResult(intent, REQUEST_VIP)
                            } else {
                                ToastUtils.showMessage(mActivity, "请稍后再试！")
                            }
                        }
                    }
                }
            })
        return readButton
    }

    /**
     * 如果书架没有该书显示添加到书架
     * 点击返回键的处理
     * @return
     */
    private fun addToShelf(): Boolean {
        // Only a loaded chapter whose fav is 0 triggers the shelf dialog; a true result tells the
        // back handlers not to close yet.
        if (readBook.chapter != null && readBook.chapter!!.fav == 0) { //未收藏
            GetDialog.addShelfWindow(mActivity, readBook.pic, AddToShelfClick(this))
            return true
        }
        return false
    }

    /**
     * 分享动态
     */
    fun showShareDialog() {
        // Menu positions: 0 recommends the book, 1 shares the text and url from the init settings,
        // 3 reports a chapter error, and 2 does nothing.
        GetDialog.readMenuDialog(mActivity, object : GetDialog.OnClick {
            override fun click(position: Int) {
                when (position) {
                    0 -> recommendOrError(1, readBook.bookId)
                    1 -> {
                        ShareUtil.shareText(
                            mActivity, QUtils.getInitBean()!!.shareText, QUtils.getInitBean()!!.shareUrl
                        )
                    }
                    2 -> {
                    }
                    3 -> {
                        recommendOrError(2, readBook.bookId) //错误提交
                    }
                    else -> {
                    }
                }
            }
        })
    }


    fun getRecycleViewClickListener(): ReadChapterAdapter.RecycleViewClickListener {
        return recycleViewClickListener
    }

    fun setRecycleViewClickListener(listener: ReadChapterAdapter.RecycleViewClickListener) {
        recycleViewClickListener = listener
    }

    /**
     * 显示顶部阅读
     */
    fun showTopRead() {
        // Example: a pageIndex of 4 calls nextPage 3 times, moving from the first page to page 4.
        // Resetting it to 0 means later chapter loads do not skip again.
        if (readBook.pageIndex > 0) {
            for (j in 0 until readBook.pageIndex - 1) {
                drawView.nextPage()
            }
            // 清除数据
            readBook.pageIndex  = 0
        }
    }

    /**
     * 打开授权页面后返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Successful login reopens the gated chapter and reloads the directory, because chapter
        // pay states depend on the user. Successful VIP sets the local vip flag first. A finished
        // video resets the ad timer that initSetAd compares against. A cancelled VIP result still
        // runs userIsVip, while a cancelled login only shows a toast.
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> {
                if (requestCode == REQUEST_LOGIN) { // 登陆
                    ToastUtils.showMessage(mActivity, "登录成功！")
                    userIsVip()
                    getBookDir() // 登录后章节状态（VIP/书币）要重新获取
                } else if (requestCode == REQUEST_VIP) { // vip
                    ToastUtils.showMessage(mActivity, "开通VIP成功！")
                    QUtils.getUser().vip = 1
                    userIsVip()
                } else if (requestCode == REQUEST_VIDEO) {
                    ToastUtils.showMessage(mActivity, "看视频完成~!")
                    CatchUtils.lookAdTime(Date().time / 1000)
                    readIsAd = false
                    userIsVip()
                }
            }
            else -> {
                if (requestCode == REQUEST_VIP) {
                    ToastUtils.showMessage(mActivity, "未开通VIP")
                    userIsVip()
                } else if (requestCode == REQUEST_LOGIN) {
                    ToastUtils.showMessage(mActivity, "未登录")
                }
            }
        }
    }


    /**
     * 该页面只更新VIP状态，直接进阅读界面
     */
    private fun userIsVip() { //vip刷新之后才进阅读界面
        // Removes the banner: advHeight becomes 0, the ad views are hidden, the page is sized to
        // the full height, DrawView is reinitialised at the page before the current one and ads
        // are turned off. The gated chapter at gateIndex is then requested as an opening. Because
        // the loading dialog has already been dismissed, a chapter that is still gated only
        // updates readState and no prompt appears.
        readBook.readState = 1
        advHeight = 0;
        findViewById<FrameLayout>(R.id.list_adContainer).visibility = View.GONE
        findViewById<TextView>(R.id.remove_ad).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.read_advertising).visibility = View.GONE
        bookWidget.initPage(ScreenUtils.getHeight(mActivity)+ScreenUtils.stateHeight)//给阅读器设置宽高（给canvers用的）
        drawView.pageWidget = bookWidget
        drawView.initData(true, drawView.pageNum - 1)
        drawView.setShowAdState(false)
        hintAd()
        //章节详情刷新
        readBook.chapterId = mChapterLis[gateIndex].zid
        getReadContent(true, gateIndex)
    }


    /*******************************活动生命周期 *******************************************/
    override fun finish() {
        // The record is saved after super.finish; any exception, such as an empty chapter list, is
        // ignored.
        super.finish()
        try {
            addReadCecord()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Releases DrawView, unregisters the receiver registered in setReaderView and empties the
     * chapter list.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (drawView != null) {
            drawView.destroy()
            unregisterReceiver(myReceiver)
            //清除章节内容
            mChapterLis.clear()
        }
    }

    /**
     * 点击返回键要回到书架
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes open menus first, then offers the shelf dialog, and only then falls through
        // to the default behaviour, which finishes the activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (readBook.isMenuShow) {
                hideReadSetting()
                true
            } else if (addToShelf()) {
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * 增加阅读记录
     */
    private fun addReadCecord() {
        // The local record uses the chapter id and page number from DrawView. The server copy is
        // sent only for a logged-in user with a non-zero currentId. With an empty chapter list the
        // name lookup throws, and finish and onPause catch that.
        val book = Book()
        book.chapterId = drawView.currentId
        book.chapter_page = drawView.pageNum
        book.cid = "1"
        book.id = readBook.bookId
        book.pic = readBook.pic
        book.name = readBook.name
        book.zName = mChapterLis[drawView.chapterIndex].name
        Logger.i(TAG, "当前章节ID "+readBook.chapterId )
        CatchUtils.setReadData(book) // 阅读记录缓存
        if (QUtils.getUser().isLogin)   // 阅读记录
        {
            if (drawView.currentId != 0) {
                val readHistory: MutableMap<String, Any> = HashMap()
                readHistory["type"] = "book"
                readHistory["did"] = readBook.bookId
                readHistory["zid"] = mChapterLis[drawView.chapterIndex].zid
                readHistory["page"] = drawView.pageNum
                RClient.getImpl(mActivity, false).saveRead(readHistory, AddReadRecordCallback())
            }
        }
    }

    /*******************************    广告  ****************************/
    fun initAdvHeight() {
        // 70dp converted to pixels, for example 210 px at density 3; the banner's existing layout
        // params are changed in place.
        advHeight = QUtils.dip2px(mActivity, 70F)
        var layoutParams = findViewById<ConstraintLayout>(R.id.read_advertising).layoutParams
                as ConstraintLayout.LayoutParams
        layoutParams.height = advHeight
    }

    /**
     * Saving on every pause keeps the reading position even when the process is killed while in
     * the background; finish saves it again.
     */
    override fun onPause() {
        super.onPause()
        try {
            addReadCecord()
        } catch (e: Exception) {
            Logger.i(TAG, "")
        }
    }

    private fun hintAd() {
    }

    override fun addHandler(): String {
        return "read"
    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * These accessor pairs only read or replace their fields; setReadIsAd, for example, shows or
     * hides no ad view and setReadBook changes no drawn page.
     */
    fun getTAG(): String{
        return TAG
    }
    fun setTAG(value: String){
       TAG = value
    }
    fun getReadBook(): ReadBook{
        return readBook
    }
    fun setReadBook(value: ReadBook){
        readBook = value
    }
    fun getReadIsAd():Boolean{
        return readIsAd
    }
    fun setReadIsAd(value: Boolean){
        readIsAd = value
    }
    fun getAdBean():AllAdvBean?{
        return adBean
    }
    fun setAdBean(value: AllAdvBean?){
        adBean = value
    }

}
