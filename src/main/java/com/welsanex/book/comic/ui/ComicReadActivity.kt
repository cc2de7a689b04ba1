/*
 * Shows one comic's chapter pages as a vertical scrolling list, with pull-down loading the
 * previous chapter and load-more loading the next. The chapter id from the intent goes through
 * initData to getReadContent, which applies the paywall check, then takes pages from the local
 * cache or the server's chapter answer, fills the adapter and records each page's position in
 * mReadShowData. now_chapterId, mComicListData (answers by zid) and mReadShowData (adapter
 * position to page) are shared by every loader; whenever the adapter is replaced, mReadShowData is
 * cleared so positions start again at 0. Login, VIP and buy flows come back through
 * onActivityResult, which reloads via initData, and leaving goes through addToShelf and finish,
 * which saves the reading record.
 */
package com.welsanex.book.comic.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookBean
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.ChapterCacheBean
import com.welsanex.book.bean.ComicBean
import com.welsanex.book.bean.ComicReadBean
import com.welsanex.book.bean.User
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.services.ComicDownloadService
import com.welsanex.book.ui.activity.CartoonContentActivity
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
import com.welsanex.book.ui.adapter.ChapterAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.ui.view.LoadDialogFragment
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.utils.BrightnessTools
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ShareUtil
import com.welsanex.book.utils.SqlDataUtils
import com.welsanex.book.utils.StatusBarUtil
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.utils.UserHandleMoreUtils

import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.cartoon_read_activity.*

class ComicReadActivity : BaseActivity() {

    // Toggled by every tap on the page area or first adapter item; it follows whether the top and
    // bottom menus were last shown or hidden.
    var isMenuShow: Boolean = false
    // Passed to setNight, which flips it after each tap, so it alternates with every press of the
    // night button.
    var isPageShow: Boolean = false
    lateinit var mComicAdapter: ComicImgAdapter
     // Id of the chapter being shown; it is the key into mComicListData for previous/next lookups,
     // and 0 means nothing is loaded yet.
     var now_chapterId: Int = 0
    // Starts with only the ids from the intent; getComicData later replaces the whole object with
    // the server's details.
    var mComicData = Book()
    // Directory list, first from the local cache and then replaced by the server list; the paywall
    // scan and next-chapter lookup search it by zid.
    private var mChapterData: MutableList<Chapter>? = null
    lateinit var mChapterAdapter: ChapterAdapter


    // Page number (1-based) within the chapter at the top of the list, set by setReadMessage and
    // saved with the reading record.
    private var now_read_site:Int = 1
    val REQUEST_VIDEO = 0xcc

    // zid of the chapter whose next chapter was last preloaded, so repeated idle scrolls in the
    // same chapter start one preload only.
    private var begin_chapterId :Int =0
    // The chapter whose login/VIP popup was confirmed (or whose ad VIP button was tapped); shown
    // after that page returns OK.
    private var gate_chapterId :Int =0

    // Chapter answers keyed by zid, including locked ones and preloaded next chapters;
    // setChapterCacheData reuses entries whose pay is 0.
    private var mComicListData : MutableMap<Int,ComicBean>? = null

    // Maps adapter position to chapter name, page number and page count; insertion order keeps
    // positions ascending as chapters are appended.
    private val mReadShowData : MutableMap<Int,ComicReadBean> = LinkedHashMap()

    private  var mTop_y = 0

    // At most one loading dialog is kept; showLoadDialog dismisses the old one before creating
    // another.
    private var loadDialog: DialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cartoon_read_activity)

        initView()
        getParameter()
        initData()
    }

    // Wires every menu button to a fresh MyClick, loads the six menu animations and sets up the
    // page list and chapter directory; auto-buy for comics is reset to off on each open.
    private fun initView() {
        showLoadDialog()
        comic_tv_back.setOnClickListener(MyClick())
        comic_tv_more.setOnClickListener(MyClick())
        comic_tv_direct.setOnClickListener(MyClick())
        comic_tv_night.setOnClickListener(MyClick())
        comic_tv_download.setOnClickListener(MyClick())
        root_layout.setOnClickListener(MyClick())
        comic_recyclerview.setOnClickListener(MyClick())
        comic_tv_details.setOnClickListener(MyClick())

        anim_top_in = AnimationUtils.loadAnimation(this, R.anim.read_top_in)
        anim_top_out = AnimationUtils.loadAnimation(this, R.anim.read_top_out)
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.read_bottom_in)
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.read_bottom_out)
        anim_chapter_in = AnimationUtils.loadAnimation(this, R.anim.chapter_in)
        anim_chapter_out = AnimationUtils.loadAnimation(this, R.anim.chapter_out)

        val shape = QUtils.getGradientDrawable(this,12,R.color.btransparent80)
        comic_read_site.setBackground(shape)

        val mLayoutManager = LinearLayoutManager(mActivity)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        comic_recyclerview.loadingListener = loadingListener
        comic_recyclerview.isPullRefreshEnabled = true
        comic_recyclerview.isLoadingMoreEnabled = true
        // A large view cache keeps up to 200 page views alive off screen while scrolling back and
        // forth.
        comic_recyclerview.setItemViewCacheSize(200)
        comic_recyclerview.setHasFixedSize(true)
        comic_recyclerview.isNestedScrollingEnabled = false
        comic_recyclerview.layoutManager = mLayoutManager
        mComicListData = LinkedHashMap()

        // The adapter starts with no pages; clickAdapter receives its tap, ad and VIP button
        // events.
        mComicAdapter = ComicImgAdapter(mActivity,null,clickAdapter)
        comic_recyclerview.adapter = mComicAdapter
        comic_recyclerview.addOnScrollListener(recyclerScroll)

        val chapterLayoutManager = LinearLayoutManager(mActivity)
        chapterLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_chapter.layoutManager = chapterLayoutManager
        mChapterAdapter = ChapterAdapter(mActivity, null,onIdClick)
        rv_chapter.adapter = mChapterAdapter

        CatchUtils.updateAutoBuy("comic", false)

        StatusBarUtil.StatusBarLightMode(mActivity)
        StatusBarUtil.setFullScreen(mActivity, 1)
    }

    // An id of 0 is treated as invalid: a toast is shown and the activity is finished.
    private  fun getParameter(){
        mComicData.id = intent.getIntExtra("comic",0)
        mComicData.chapterId = intent.getIntExtra("chapterId",0)
        mComicData.chapter_page = intent.getIntExtra("index",0)
        println(mComicData.chapter_page.toString()+"漫画章节ID "+mComicData.chapterId)
        if (mComicData.id == 0){
            ToastUtils.showMessage(mActivity,"漫画ID错误")
            finish()
        }

    }

    // Runs on create and after each successful gated return; it always requests content for
    // mComicData.chapterId and then refreshes the comic details.
    private fun initData(){
        println("章节ID "+mComicData.chapterId)

        // A returned id of 0 is treated as no cached copy of this comic, so the directory waits
        // for the server list.
        val book = SqlDataUtils.selectCacheById(mComicData.id)
        if (book.id.toInt() != 0){
            mChapterData = SqlDataUtils.selectChapterCacheList( book.id.toInt()).toMutableList()
            if (mChapterData!!.size >0){
                // With no chapter given, the first cached chapter is opened, e.g. a cached list
                // starting at zid 57 opens 57.
                if (mComicData.chapterId ==0 ){
                    mComicData.chapterId =mChapterData!![0].zid
                }

                mChapterAdapter.setMType("comic")
                mChapterAdapter.setList(mChapterData)
                tv_chapterSum.text = getString(R.string.chapter_dir,mChapterData!!.size)

            }
        }
        // Opens at the saved page index with a top offset of 1; getReadContent only scrolls when
        // that index is above 0.
        getReadContent(mComicData.chapterId,mComicData.chapter_page,1)
        getComicData()
    }



    // Dispatches the menu buttons; the back button finishes only when addToShelf did not open its
    // shelf dialog, which then finishes by itself.
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.comic_tv_back -> {
                 if (!addToShelf()){
                     setResult(2005)
                     finish()
                 }
            }
            R.id.comic_tv_more -> {
                showMoreHandle()
            }
            R.id.root_layout,R.id.comic_recyclerview -> {
                if (isMenuShow) {
                    hideSetting()
                } else {
                    showSetting()

                }
                isMenuShow = !isMenuShow
            }
            R.id.comic_tv_night -> {
                setNight(isPageShow)

            }
            R.id.comic_tv_download -> {
               // Download is allowed only for year VIPs and not for comics whose pay is 2.
               if (QUtils.user.year_vip == 0){
                   ToastUtils.showMessage(mActivity,"只支持年费会员下载")

               }else{
                   if (mComicData.pay ==2){
                       ToastUtils.showMessage(mActivity,"收费书籍不支持下载")
                       return
                   }
                   beginDownload()
               }
            }
            R.id.comic_tv_direct ->{
                hideSetting()
                showSetting(1)

            }
            R.id.comic_tv_details ->{
                val intent = Intent(mActivity, CartoonContentActivity::class.java)
                intent.putExtra("id", mComicData.id)
                startActivity(intent)
            }

        }

    }

     // Starts ComicDownloadService once a cached book row exists; otherwise it first writes the
     // book and its chapter rows, then calls itself so the second pass finds the row and starts
     // the service.
     fun beginDownload(){
        val book = SqlDataUtils.selectCacheById(mComicData.id)
        if (book.id .toInt() != 0){

            val downloadIntent = Intent(mActivity, ComicDownloadService::class.java)
            ToastUtils.showMessage(mActivity,"已经添加到下载列表")
            downloadIntent.putExtra("id",mComicData.id)
            startService(downloadIntent)
        }else {
            // The new cache row uses book_read_type 2 and the comic's current name and cover from
            // mComicData.
            val book = BookBean()
            book.id = mComicData.id.toLong()
            book.name = mComicData.name
            book.book_read_type = 2
            book.book_img = mComicData.pic
            val b_id = SqlDataUtils.addCacheBook(book).toInt()
            if (b_id > 0){
                addCacheChapter(b_id)
            }
            // Runs even when addCacheBook returned 0, so whether the service starts depends on the
            // second selectCacheById lookup.
            beginDownload()
        }

    }

    // c_index is the chapter's list position. Each mChapterData entry's id is replaced by the
    // cache row id from addCacheList, so lookups on this list go by zid.
    fun addCacheChapter(b_id:Int){
        for (i in 0 until  mChapterData!!.size) {
            val i_chapter = mChapterData!![i]
            val chapterCache = ChapterCacheBean()
            chapterCache.b_id = b_id
            chapterCache.bookId = mComicData.id
            chapterCache.chapterId = i_chapter.zid
            chapterCache.url = i_chapter.pic
            chapterCache.c_name = i_chapter.name
            chapterCache.c_index = i
            val c_id = SqlDataUtils.addCacheList(chapterCache)
            mChapterData!![i].id = c_id
        }
    }


    // 监听recyclerView的滑动
    var recyclerScroll: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        var isSlidingToLast = false
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            isSlidingToLast = dx > 0
            val childAt = rView.getChildAt(0)
            Logger.i("comicReadActivity","当前位置："+childAt.bottom)
            if (childAt.bottom < 50) {
                val img_post = childAt.findViewById<ImageView>(R.id.item_img)
            }
            super.onScrolled(rView, dx, dy)
        }
        // When scrolling stops, it updates the page label, preloads the next chapter if it is not
        // held yet, and hides the top menu if it is visible.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                try {
                    setReadMessage(recyclerView)
                    // 第一次进去滑动的时候需要预加载下一话
                    val tagret = mComicListData!![now_chapterId]
                    // Preloads only when the current chapter's next zid has no entry and this
                    // chapter has not already started a preload.
                    if (mComicListData!![tagret!!.xzid] ==null){
                        if (tagret.zid != begin_chapterId ){
                            begin_chapterId = tagret.zid
                            beganComicData(tagret)
                        }
                    }

                    // 获取当前的第一个数据的ID
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val firstItem: View = recyclerView.getChildAt(0) ?: return
                    var index = layoutManager.getPosition(firstItem)

                    System.gc()

                    index -= 2
                }catch (e:Exception){
                    Logger.e("onScrollStateChanged","漫画报错 设置位置异常")
                }
                // Runs outside the try, so the menu is still hidden when the steps above threw and
                // were only logged.
                val title_layout = findViewById<ConstraintLayout>(R.id.top_title_layout)
                if (title_layout.visibility == View.VISIBLE){
                    hideSetting()
                }
            }
        }
    }

    //点击弹板事件
    private val clickAdapter: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        // Position 0 toggles the menus like a page tap, 1 starts the video ad, and 2 is the VIP
        // button.
        override fun click(position: Int) {
            if (position == 0){
                if (isMenuShow) {
                    hideSetting()
                } else {
                    showSetting()

                }
                isMenuShow = !isMenuShow
            }else if (position ==1){
                showVideoAd()
            }else if (position ==2){
                // The chapter is remembered first so onActivityResult can reopen it after login
                // (2001) or the VIP page (2002) returns OK.
                gate_chapterId = now_chapterId
                if (QUtils.user.isLogin){
                    val data = Bundle()
                    data.putString("url", QUtils.getUser().payurl)
                    data.putString("title", "开通VIP")
                    data.putString("type", "VIP")
                    intent = Intent(mActivity, NewWebView::class.java)
                    intent.putExtra("data", data)
                    startActivityForResult(intent,2002)
                }else{
                    intent = Intent(mActivity, LoginActivity::class.java)
                    startActivityForResult(intent,2001)
                }

            }

        }
    }



    // Menu positions 0 and 3 go to UserHandleMoreUtils with actions 1 and 2 for this comic;
    // position 1 shares the app's share text and link.
    private fun showMoreHandle(){
        GetDialog.readMenuDialog(mActivity,
            object : GetDialog.OnClick{
                override fun click(position: Int) {
                    when(position){
                        0 -> {
                            UserHandleMoreUtils.moreHandle(mActivity, 1,mComicData.id,-1)
                        }
                        1 -> {
                            ShareUtil.shareText(mActivity,QUtils.getInitBean()!!.shareText,QUtils.getInitBean()!!.shareUrl)
                        }
                        3 -> {
                            UserHandleMoreUtils.moreHandle(mActivity, 2,mComicData.id,-1)
                        }
                    }
                }

            })
    }

    // Pull-down refresh asks for the previous chapter (type 1) and load-more for the next (type
    // 2).
    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            setChapterCacheData(1)
        }

        override fun onLoadMore() {
            setChapterCacheData(2)
        }
    }

    lateinit var anim_top_in: Animation
    lateinit var anim_top_out: Animation
    lateinit var anim_bottom_in: Animation
    lateinit var anim_bottom_out: Animation
    lateinit var anim_chapter_in: Animation
    lateinit var anim_chapter_out: Animation

    // Type 1 slides in only the chapter directory; any other type shows the top and bottom menus
    // and the night button.
    private fun showSetting(type:Int =0) {
        if (type  == 1){
            layout_chapterList.startAnimation(anim_chapter_in)
            layout_chapterList.visibility = View.VISIBLE
        }else {
            top_title_layout.startAnimation(anim_top_in)
            bottom_menu_layout.startAnimation(anim_bottom_in)
            top_title_layout.visibility = View.VISIBLE
            bottom_menu_layout.visibility = View.VISIBLE
            comic_tv_night.visibility = View.VISIBLE
        }
    }

    // Each panel is animated out only if it is visible, then full-screen mode is restored;
    // isMenuShow is left for the caller to update.
    private fun hideSetting() {
        if (top_title_layout.visibility == View.VISIBLE) {
            top_title_layout.startAnimation(anim_top_out)
            top_title_layout.visibility = View.GONE
        }

        if (bottom_menu_layout.visibility == View.VISIBLE) {
            bottom_menu_layout.startAnimation(anim_bottom_out)
            bottom_menu_layout.visibility = View.GONE
        }

        if (layout_chapterList.visibility == View.VISIBLE) {
            layout_chapterList.startAnimation(anim_chapter_out)
            layout_chapterList.visibility = View.GONE
        }

        comic_tv_night.visibility = View.GONE


        StatusBarUtil.setFullScreen(mActivity, 1)
    }

    // The argument is the state before the tap: false sets the night icon and brightness 40, true
    // sets the daytime icon and brightness 80.
    private fun setNight(isNight: Boolean) {
        if (isNight) {
            comic_tv_night.setImageResource(R.mipmap.icon_daytime)
            BrightnessTools.setBrightness(mActivity, 80)
        } else {
            comic_tv_night.setImageResource(R.mipmap.icon_night)
            BrightnessTools.setBrightness(mActivity, 40)
        }
        isPageShow = !isPageShow
    }


    // 点击返回键的时候确定是否退出
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back with the menu showing hides it and still passes the key on; otherwise a shown shelf
        // dialog consumes the key, and with none it falls through.
        var handled = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuShow) {
                hideSetting()
                handled = super.onKeyDown(keyCode, event)
            } else {
                if (addToShelf()){
                    handled =true
                }else{
                    handled = super.onKeyDown(keyCode, event)
                }
            }

        } else {
            handled = super.onKeyDown(keyCode, event)
        }

        return handled
    }

    // 阅读跳板到指定位置
    fun readToSite(index:Int,top_y:Int){

        // Both steps are posted to run later on the view's queue: the jump to page index with
        // offset top_y at 500 ms, then dialog dismissal at 1000 ms, so the dialog covers the jump.
        // An index of 0 never scrolls.
        comic_recyclerview.postDelayed(object : Runnable{
            override fun run() {
                if (index > 0){
                    (comic_recyclerview.layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(index,top_y)
                }
            }

        },500)
        comic_recyclerview.postDelayed(object : Runnable{
            override fun run() {
                hideLoadDialog()
            }

        },1000)
    }

    // 阅读结束
    private fun addToShelf() :Boolean{
        // Returns true only when the comic is not on the shelf (fav 0) and the add-to-shelf dialog
        // is shown; callers then leave finishing to the dialog.
        var is_add = false
        if (mComicData.fav == 0){
            is_add = true
            GetDialog.addShelfWindow(mActivity, mComicData.pic,
                object : GetDialog.OnClick{
                    override fun click(position: Int) {
                        // Position 0 leaves without adding, with result 2005; any other choice
                        // requests shelfAdd for the whole comic, sending zid 0.
                        if (position == 0){
                            setResult(2005)
                            finish()
                        }else{
                            val map = HashMap<String,Any>()
                            map["type"] = "comic"
                            map["id"] = mComicData.id
                            map["zid"] = 0
                            RClient.getImpl(mActivity, true)
                                .shelfAdd(map, object : ResponseCallBack<Any>(){
                                    override fun success(resultBean: Any?) {
                                        mComicData.fav = 1
                                        ToastUtils.showMessage(mActivity,"添加成功！")
                                        //		界面刷新
                                        println("准备去更新书架信息")
                                        // Message 1000 to the "shelf_cartoon" handler makes the comic
                                        // shelf refresh, if it has registered one.
                                        QUtils.handlers.let {
                                            val handler = QUtils.handlers[ "shelf_cartoon"]
                                            if (handler != null) {
                                                handler.sendEmptyMessage(1000)
                                            }
                                        }
                                        // Result 2006 is set only after a successful add; a failed
                                        // add shows the message and finishes with 2005.
                                        setResult(2006)
                                        finish()

                                    }

                                    override fun fail(msg: String?) {
                                        ToastUtils.showMessage(mActivity,msg!!)
                                        setResult(2005)
                                        finish()
                                    }
                                })

                        }

                    }

                })
        }

        return is_add
    }


    // 根据需求请求章节数据
    private fun setChapterCacheData(id_type:Int){
        // Nothing loads while no chapter is shown, and the refresh or load-more spinner is left
        // running.
        if (now_chapterId == 0){
            return
        }
        val mReadData = mComicListData!![now_chapterId]
        // Type 1 takes the previous chapter (szid), type 2 the next (xzid), and type 3, from the
        // directory, reloads now_chapterId itself. A zid of 0 means no such chapter.
        val chapterId=when(id_type){
            1 -> { mReadData!!.szid }
            // an unpaid coin chapter (pay 2/3) is offered again before the one after it
            2 -> { if (mReadData!!.pay == 2 || mReadData.pay == 3) now_chapterId else mReadData.xzid }
            else -> { now_chapterId }
        }
        if (chapterId != 0){
            // Previous-chapter and directory jumps start a fresh adapter and empty page index;
            // load-more keeps both, so new pages are numbered after the existing ones.
            if (id_type == 1 || id_type == 3) {
                mComicAdapter = ComicImgAdapter(mActivity,null,clickAdapter)
                comic_recyclerview.adapter = mComicAdapter
                mReadShowData.clear()
            }

            // A chapter not yet held in mComicListData, or held locked (pay other than 0, e.g. a
            // preloaded one, so its answer brings the login or buy window again), goes through
            // getReadContent, which completes the refresh or load-more itself. This early return
            // skips the completion calls below.
            val held = mComicListData!![chapterId]
            if (held == null || held.pay != 0){
                getReadContent(chapterId)
                return
            }else{
                val chapter = mComicListData!![chapterId]!!
                // A held free chapter is shown without a request; the label update is posted so it
                // reads positions after the list is laid out.
                now_chapterId = chapterId
                mComicAdapter.setList(chapter.image!!)
                mComicAdapter.notifyDataSetChanged()
                setReadIndexData(chapter)
                comic_recyclerview.post(object : Runnable {
                    override fun run() {
                        setReadMessage(comic_recyclerview)
                    }
                })
                hideLoadDialog()
            }
        }else{
            ToastUtils.showMessage(mActivity,if (id_type==1) "已经是第一话了" else if(id_type==2) "没有下一话了" else "章节数据异常")
        }
        // Reached for held chapters and for the zid-0 toast; the spinner that started this call is
        // stopped.
        when (id_type) {
            1 -> {
                comic_recyclerview.refreshComplete()
            }
            2 -> {
                comic_recyclerview.loadMoreComplete()
            }
        }
    }

    // 阅读记录设置
    fun setReadMessage(recyclerView:RecyclerView){
            // Uses the first attached child's adapter position as the page being read; a position
            // with no mReadShowData entry leaves the label unchanged.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val childAt = recyclerView.getChildAt(0)
            if (childAt != null) {
                val readPosition = layoutManager.getPosition(childAt)
                val readBean = mReadShowData[readPosition]
                if (readBean != null) {
                    val readName = readBean.chapterName
                    val readSite = readBean.pageIndex
                    val allCount = readBean.chapterNum
                    now_read_site = readSite
                    comic_read_site.text = "$readName $readSite/$allCount"
                }
            }

    }

    // Paywall check runs only for paid comics read by non-VIP users. It only applies when
    // chapterId is found in mChapterData. pay -1 or 1 prompts login or VIP and stops loading. pay
    // 2 or 3 falls through to load; the answer's pay then brings the buy dialog.
    private fun getReadContent(chapterId:Int, toIndex : Int = 0,top_y :Int =0){
        // Free comics and VIP users skip the scan; for others only a chapter found in mChapterData
        // can be stopped here.
        if ( mComicData.pay == 0 || QUtils.user.vip == 1){
            //收费一次性购买，会员收费，订阅收费都会继续加载
        }else{
            if (mChapterData != null){
                for (i in 0 until mChapterData!!.size){
                    if (mChapterData!![i].zid == chapterId){
                        if (mComicData.pay == -1 || mComicData.pay ==1){
                            if (!QUtils.user.isLogin){
                                chapterState(1)
                            }else if (QUtils.user.vip == 0){
                                chapterState(2)
                            }
                            comic_recyclerview.loadMoreComplete()
                            comic_recyclerview.refreshComplete()
                            return
                        }else if (mComicData.pay == 3 || mComicData.pay ==2){
                            // 一次性收费: the buy prompt comes with the chapter's own answer (pay 2/3 below);
                            // the held bean here is stale or missing (re-asked after buying, NPE from the directory).
                        }
                        break
                    }
                }
            }

        }
        // The local cache is used only when the directory is loaded and the cached chapter has at
        // least one image; otherwise the server is asked.
        if (chapterId != 0){
            val chapter =  SqlDataUtils.getComicImg(chapterId)
            if (chapter != null){
                if (mChapterData != null && chapter.image!!.size> 0){
                    now_chapterId = chapterId
                    setComicShowData(chapter,toIndex)
                    comic_recyclerview.loadMoreComplete()
                    comic_recyclerview.refreshComplete()
                    return
                }
            }

        }


        // The auto flag tells the server whether it may spend coins on a paid chapter; it is on
        // only after the user enabled auto-buy.
        val auto_buy = if (CatchUtils.getAutoBuy("comic")) 1 else 0
        val map = mutableMapOf<String,Any>()
        map["id"] = mComicData.id
        map["zid"] = chapterId
        map["auto"] = auto_buy
        RClient.getImpl(mActivity,false)
            .cartoonChapterContent(map,object : ResponseCallBack<ComicBean>(){
                override fun success(resultBean: ComicBean?) {
                    comic_recyclerview.loadMoreComplete()
                    comic_recyclerview.refreshComplete()
                    // now_chapterId follows the zid in the answer, and the answer is stored even
                    // when locked, so setChapterCacheData asks again for it.
                    now_chapterId = resultBean!!.zid
                    mComicListData!![now_chapterId] = resultBean
                    // A coin chapter (pay 2 or 3) goes to the buy flow instead of showing pages;
                    // toIndex and top_y are carried so the chapter reopens at the same page.
                    if (resultBean.pay ==3 || resultBean.pay==2){
                        hideLoadDialog()
                        showBuyPop(resultBean,toIndex,top_y)
                        return
                    }
                    // pay -1 shows the login prompt but the pages in the answer are still put into
                    // the adapter below.
                    if (resultBean.pay == -1){
                        chapterState(1)
                    }
                    if (resultBean.ispay ==1){
                        ToastUtils.showMessage(mActivity,"花费"+resultBean.cion+"书币自动购买章节")
                    }

                    // The "no data" view appears only when the answer has no images and the
                    // adapter holds none either.
                    mComicAdapter.setList(resultBean.image!!)
                    if (resultBean.image!!.size == 0){
                        if (mComicAdapter.mData!!.size == 0){
                            no_message.visibility =View.VISIBLE
                        }else{
                            no_message.visibility =View.GONE
                        }

                    }else{
                        no_message.visibility =View.GONE
                    }
                    setReadIndexData(resultBean)


                    // A target page index means a jump via readToSite, which also hides the
                    // dialog; otherwise the dialog is hidden at once.
                    if (toIndex > 0){
                        try {
                            readToSite(toIndex,top_y)
                        } catch (e: Exception) {
                            Logger.i("ComicReadActivity", "滑动异常...")
                        }
                    }else{
                        hideLoadDialog()
                    }
                    try {
                        comic_recyclerview.postDelayed(object :Runnable{
                            override fun run() {
                                setReadMessage(comic_recyclerview)
                            }

                        },1000)
                    }catch (e:Exception){
                        Logger.e("comicRead","设置阅读位置异常")
                    }

                }

                override fun fail(msg: String?) {
                    println("获取异常： $msg")
                    comic_recyclerview.loadMoreComplete()
                    comic_recyclerview.refreshComplete()
                    hideLoadDialog()
                }

            })
    }
    // Builds the previous/next links for a chapter from the local cache: szid is now_chapterId
    // minus 1, or 0 at or below 1, and xzid is set only if mChapterData has a chapter whose zid is
    // exactly one higher.
    private fun setComicShowData(comicData : ComicBean ,toIndex : Int = 0,top_y :Int =0){
        comicData.zid = now_chapterId
        // For example, chapter 57 gets szid 56 and, if 58 is listed, xzid 58; chapter 1 gets szid
        // 0, so pulling down shows the first-chapter toast.
        comicData.szid = if (now_chapterId - 1 <= 0) 0 else now_chapterId -1
        for (i in mChapterData!!){
            if (i.zid == now_chapterId + 1){
                comicData.xzid = i.zid
                break
            }

        }
        // Stored under now_chapterId, so later previous/next requests can reuse it without a
        // request.
        mComicListData!![now_chapterId] = comicData
        mComicAdapter.setList(comicData.image!!)
        try {
            comic_recyclerview.postDelayed(object :Runnable{
                override fun run() {
                    setReadMessage(comic_recyclerview)
                }

            },1000)
        }catch (e:Exception){
            Logger.e("comicRead","设置阅读位置异常")
        }

        setReadIndexData(comicData)

        if (toIndex > 0){
            // 目录跳转 判断是否需要跳转阅读
            try {
                readToSite(toIndex,top_y)
            } catch (e: Exception) {
                Logger.i("ComicReadActivity", "滑动异常...")
            }
        }else{
            hideLoadDialog()
        }
    }

    // With more coins than the price, auto-buy reloads the chapter with the auto flag set, and
    // otherwise a purchase dialog leads to buyChapterData; with equal or fewer coins a recharge
    // prompt is shown instead.
    fun showBuyPop(comic:ComicBean,toIndex:Int,top_y:Int){
        if (comic.user!!.cion > comic.cion){

            if (CatchUtils.getAutoBuy("comic")){
                getReadContent(comic.zid,toIndex,top_y)
            }else{
                GetDialog.showGoldPuyWindow(mActivity,comic.cion,comic.user!!.cion,"comic",object : GetDialog.OnClick{
                    override fun click(position: Int) {
                        ToastUtils.showMessage(mActivity, "购买成功")
                        buyChapterData(comic.zid,toIndex,top_y)
                        //开始加载
                    }
                })
            }

        }else{
            // Only choice 1 opens the recharge page, under request code 100.
            GetDialog.commonConfirmPop(mActivity,
                "章节购买", "书币不足,是否去充值?",
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        if (position == 1) {
                            val data = Bundle()
                            data.putString("url", QUtils.getUser().payurl)
                            data.putString("title", "充值书币")
                            data.putString("type", "cion")
                            val intent = Intent(mActivity, NewWebView::class.java)
                            intent.putExtra("data", data)
                            startActivityForResult(intent, 100)
                        }
                    }
                })
        }
    }

    // Buys one chapter of this comic by zid; on success the chapter is requested again so its
    // pages load, and on failure only the server message is shown.
    fun buyChapterData(zid:Int,toIndex: Int,top_y: Int){
        val map = mutableMapOf<String,Any>()
        map["mid"] = mComicData.id
        map["zid"] = zid
        RClient.getImpl(mActivity)
            .comicBuy(map,object : ResponseCallBack<Any>(){
                override fun success(resultBean: Any?) {
                    getReadContent(zid,toIndex,top_y)
                }

                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity,msg!!)
                }

            })
    }

    // Fetches the chapter after the given one into mComicListData, keyed by the answer's zid,
    // without touching the adapter.
    private fun beganComicData(comic:ComicBean){
        // Preloading runs only for free comics or VIP users.
        if ( mComicData.pay != 0 && QUtils.user.vip != 1){
            return
        }
        val map = mutableMapOf<String,Any>()
        map["id"] = mComicData.id
        map["zid"] = comic.xzid
        RClient.getImpl(mActivity,false)
            .cartoonChapterContent(map,object : ResponseCallBack<ComicBean>(){
                override fun success(resultBean: ComicBean?) {
                    Logger.i("comicRead", "预加载漫画" + resultBean!!.name)
                    mComicListData!![resultBean.zid] =resultBean

                }

                override fun fail(msg: String?) {
                    println("获取异常： $msg")
                }

            })

    }

    fun setReadIndexData(data : ComicBean){
        // 把数据存入集合，方便检查阅读记录
        val read_size = mReadShowData.size
        for ( (index,_) in data.image!!.withIndex()){
            mReadShowData[read_size + index] =
                ComicReadBean(
                    now_chapterId,
                    data.name,
                    index +1,
                    data.image!!.size)
        }
    }

    // 获取漫画详情
   private fun getComicData(){
        // Replaces mComicData with the server's details, then loads the directory and records a
        // hit; chapterId and page from the intent are not kept.
        val map = mutableMapOf<String,Any>()
        map["id"] = mComicData.id
        RClient.getImpl(mActivity,false)
            .cartoonDetails(map,object : ResponseCallBack<Book>(){
                override fun success(resultBean: Book?) {
                    mComicData =resultBean!!
                    comic_tv_name.text = mComicData.name
                    mChapterAdapter.setMUrl(mComicData.pic)
                    getChapterData()
                    addComichits()
                }

                override fun fail(msg: String?) {
                    println("获取异常： $msg")
                }

            })
    }

    // 获取章节数据
   private fun getChapterData(size :Int=0){
        // A size of -1 leaves the size field out of the request; the default 0 sends it.
        val map = mutableMapOf<String,Any>()
        map["id"] = mComicData.id
       // An empty answer shows a message in the directory and keeps any cached list; a failed
       // request changes nothing.
       if (size != -1){
           map["size"] = size
       }
        RClient.getImpl(mActivity)
            .cartoonChapter(map,object : ResponseCallBack<BaseBean<Chapter>>(){
                override fun success(resultBean: BaseBean<Chapter>?) {
                    println("获取到章节数据")
                    if (resultBean!!.list!!.size ==0){
                        iv_chapter_load.text = "暂无章节数据！"
                    }else{
                        mChapterData =resultBean.list
                        mChapterAdapter.setMType("comic")
                        mChapterAdapter.setList(mChapterData)
                        tv_chapterSum.text = getString(R.string.chapter_dir,mChapterData!!.size)
                    }
                }

                override fun fail(msg: String?) {
                }

            })
    }

    // 更新阅读次数统计
   private fun addComichits(){
        // Sends one hit for this comic; neither result is handled.
        val map = mutableMapOf<String,Any>()
        map["mid"] = mComicData.id
        RClient.getImpl(mActivity)
            .cartoonAddhits(map,object : ResponseCallBack<User>(){
                override fun success(resultBean: User?) {

                }

                override fun fail(msg: String?) {
                }

            })
    }

    // 添加阅读记录
    private fun addReadCecord(){
        // Saves the current chapter, page and offset into mComicData, with cid "2", before writing
        // it locally.
        mComicData.chapterId= now_chapterId
        mComicData.chapter_page = now_read_site
        mComicData.comic_top_y = mTop_y
        mComicData.cid = "2"
        // The chapter name comes from the top visible page's mReadShowData entry, if there is one.
        val position = (comic_recyclerview.layoutManager as LinearLayoutManager).getPosition(comic_recyclerview.getChildAt(0))
        if (mReadShowData[position] != null){
            val chapter = mReadShowData[position]
            mComicData.zName =  chapter!!.chapterName
        }

        CatchUtils.setReadData(mComicData)
        // Only logged-in users send the record to the server, and a success triggers shelf refresh
        // message 1000.
        if ( QUtils.user.isLogin){
            val map = HashMap<String,Any>()
            map["type"] = "comic"
            map["did"] = mComicData.id
            map["zid"] = now_chapterId
            map["page"] = now_read_site
            RClient.getImpl(mActivity,false)
                .saveRead(map,object : ResponseCallBack<Book>(){
                    override fun success(resultBean: Book?) {
                        Logger.i("addReadCecord","漫画保存记录成功: ")
//                        1000 需要刷新界面
                        QUtils.handlers.let {
                            val handler = QUtils.handlers["shelf_cartoon"]
                            if (handler != null) {
                                handler.sendEmptyMessage(1000)
                            }
                        }

                    }

                    override fun fail(msg: String?) {
                        Logger.i("addReadCecord ","漫画阅读记录保存异常"+msg)

                    }

                })
        }
    }

    // index is the chapter id and position is its pay state (ChapterAdapter). A free chapter (pay
    // 0) opens for everyone; any other (login, VIP or coins) needs a VIP user, otherwise a login or
    // VIP prompt is shown.
    var onIdClick: OnRecyclerViewIndexClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            // 第一章免费，其余章节需要登录或开通VIP
            if (position != 0 && QUtils.user.vip != 1) {
                if (!QUtils.user.isLogin) {
                    chapterState(1, index)
                } else if (QUtils.user.vip == 0) {
                    chapterState(2, index)
                }
            } else {
                // The directory jump goes through setChapterCacheData type 3, which reuses a held
                // free chapter or requests it.
                now_chapterId = index
                showLoadDialog()
                setChapterCacheData(3)
                hideSetting()
            }
        }
    }

    // Returns true only for a state other than 1 or 2, without showing a dialog; states 1 and 2
    // show a login or VIP prompt for the given chapter and return false.
    fun chapterState(user_state: Int, chapterId: Int = now_chapterId): Boolean {
        var title = "是否登录"
        var msg = "阅读该章节需要您登录，是否立即登录"
        var is_vip = false
        when (user_state) {
            1 -> {
                title = "是否登录"
                msg = "阅读该章节需要您登录，是否立即登录"
            }
            2 -> {
                title = "是否开通VIP"
                msg = "章节需要开通VIP才能阅读"
            }
            else -> is_vip = true
        }
        if (!is_vip) {


            GetDialog.commonConfirmPop(mActivity, title, msg,
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // Position 0 cancels; any other choice records the chapter for
                        // onActivityResult before opening the login or VIP page.
                        if (position==0){
                            return
                        }
                        gate_chapterId = chapterId
                        when (user_state) {
                            1 -> {
                                // 登录
                                val intent = Intent(mActivity, LoginActivity::class.java)
                                startActivityForResult(intent, 2001)
                            }
                            2 -> {
                                // 开通VIP
                                val data = Bundle()
                                data.putString("url", QUtils.getUser().payurl)
                                data.putString("title", "开通VIP")
                                data.putString("type", "vip")
                                val intent = Intent(mActivity, NewWebView::class.java)
                                intent.putExtra("data", data)
                                startActivityForResult(intent, 2002)
                            }
                            else -> ToastUtils.showMessage(mActivity, "请稍后再试！")
                        }
                    }

                })

        }

        return is_vip
    }

    // Called by the ad button in the page list; its body is empty.
    private fun showVideoAd() {
    }
    // The page area is hidden while the full-screen loading dialog shows, and hideLoadDialog shows
    // it again.
    private fun showLoadDialog() {
        root_layout.visibility =View.GONE
        // Dismissing first keeps only one loading dialog on screen.
        loadDialog?.dismiss()
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager,"")
    }

    // Safe to call with no dialog made; it only shows the page area again.
    fun hideLoadDialog() {
        root_layout.visibility =View.VISIBLE
        loadDialog?.dismiss()
    }

    // Only RESULT_OK returns act here, and only for codes 2001, 2002 and REQUEST_VIDEO; for any
    // other code it still hides the menus and reloads.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // After login (2001), ads are dropped only if the user is now VIP. After opening VIP
            // (2002), they are always dropped.
            // Either way the chapter that asked is shown in a fresh adapter, so its pages appear once.
            if (requestCode == 2001 || requestCode == 2002) {
                mComicAdapter =ComicImgAdapter(mActivity,null,clickAdapter)
                comic_recyclerview.adapter = mComicAdapter
                mReadShowData.clear()
                now_chapterId = gate_chapterId
                if (QUtils.user.vip == 1 || requestCode == 2002) {
                    mComicAdapter.showAd = false
                }
            }else if (requestCode == REQUEST_VIDEO){
                ToastUtils.showMessage(mActivity,"看视频完成~!")
                CatchUtils.lookAdTime(Date().time / 1000)
                mComicAdapter =ComicImgAdapter(mActivity,null,clickAdapter)
                mComicAdapter.showAd = false
                comic_recyclerview.adapter =mComicAdapter
                mReadShowData.clear()
                comic_layout_adv.visibility =View.GONE
                tv_cancel_ad.visibility =View.GONE
            }
            hideSetting()
            // Every successful return reloads the reader from now_chapterId (after a gate, the
            // chapter that asked), which the comic-info answer reset.
            mComicData.chapterId = now_chapterId
            initData()
        }

    }


    // The reading record is saved after finishing has begun; any exception from it is only logged,
    // so leaving cannot be blocked.
    override fun finish() {
        super.finish()
        try {
            addReadCecord()
        }catch (e:Exception){
            Logger.i("comicReadActivity","保存记录异常..."+e)

        }

    }

    // No state view is provided for this screen.
    override fun getStateView(): View? {
        return null
    }

}
