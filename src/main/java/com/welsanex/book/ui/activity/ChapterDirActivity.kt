/*
 * Shows the chapter list of one book or comic and opens the matching reader when a chapter is
 * tapped. onCreate reads the Book, the "type" extra ("book" or "comic") and the starting order
 * from the intent, starts a chapter request when needed, then initView builds the RecyclerView and
 * ChapterAdapter. The network callbacks later fill the adapter and the count and order labels.
 * Taps go through itemClick, which may stop at chapterState for a login or VIP prompt, and an OK
 * result from those screens reloads the list through onActivityResult.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.Chapter
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.LinearLayoutDecoration
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.adapter.ChapterAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.GetDialog
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.R

class ChapterDirActivity : BaseActivity() {
    /**
     * Holds the book or comic from the "book" extra; for books its listChapter is both the cache
     * and the adapter's data.
     */
    private var mBook :Book? = null
    private var mType = ""//book书籍，comic漫画
    /**
     * Filled only by getComicChapter, so comic chapters are kept apart from mBook.
     */
    private var mChapter: MutableList<Chapter>? = null//漫画章节
    /**
     * Starting order from the "state" extra, default true; it decides whether the first load calls
     * setSort (books) or sorts the list (comics).
     */
    private var listType = true//true正序，false倒序
    private lateinit var adapter: ChapterAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_dir)
        mBook = intent.getSerializableExtra("book") as Book
        mType = intent.getStringExtra("type")!!
        listType = intent.getBooleanExtra("state",true)
        println(" listType 顺序 $listType")
        if (mType == "book"){
            if (mBook == null){
                finish()
                return
            }
            // A book that arrives with chapters already loaded skips the request and is shown
            // directly by initView.
            if (mBook!!.listChapter!!.size == 0)getChapterData()
        }else if (mType == "comic"){
            getComicChapter()
        }
        // This runs after the request is sent, and the success callbacks write to the adapter
        // created here.
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = mBook!!.name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<LinearLayout>(R.id.chapter_layout_sort).setOnClickListener(MyClick())
        // For a comic this shows the size of mBook.listChapter until getComicChapter replaces it
        // with the fetched count.
        findViewById<TextView>(R.id.chapter_tv_sum).text =
            getString(R.string.chapter_dir, mBook!!.listChapter!!.size)
        adapter = ChapterAdapter(this@ChapterDirActivity, null, itemClick)
        val manager = LinearLayoutManager(this@ChapterDirActivity)
        manager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.chapter_rv).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 5f), true))
        findViewById<RecyclerView>(R.id.chapter_rv).layoutManager = manager
        findViewById<RecyclerView>(R.id.chapter_rv).adapter = adapter
        // An empty book list is left for the success callback in getChapterData to fill, so the
        // adapter starts with null.
        if (mType == "book"&&mBook!!.listChapter!!.size != 0){
            adapter.setList(mBook?.listChapter)
            if (!listType)adapter.setSort()
            findViewById<TextView>(R.id.chapter_tv_sort).text = if (listType) "顺序" else "倒序"
        }
    }

    /**
     * index is the chapter id handed to the reader. position carries the access state: -1 needs
     * login, 1 needs VIP, and any other value opens the chapter directly.
     */
    private val itemClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int,position:Int) {
            if (position == -1){
                if (!chapterState(1,index))return
            }else if (position == 1){
                if (!chapterState(2,index))return
            }
            if (mType == "book"){
                intent = Intent(mActivity, BookReadActivity::class.java)
                // The book reader receives the whole Book with chapterId set, while the comic
                // reader gets only the two ids.
                mBook!!.chapterId = index
                intent.putExtra("book",mBook)
            }else if(mType == "comic"){
                intent = Intent(mActivity, ComicReadActivity::class.java)
                intent.putExtra("chapterId",index)
                intent.putExtra("comic",mBook!!.id)
            }
            startActivity(intent)
        }
    }

    /**
     * Returns true only when userState is neither 1 nor 2. For those two it shows a confirm dialog
     * and returns false so the caller stops, and any navigation then starts from the dialog;
     * chapterState(2, 7) shows the VIP prompt and returns false.
     */
    private fun chapterState(userState:Int,chapterId:Int):Boolean {
        var content = ""
        var message = ""
        var isTrue = false
        if (userState == 1){
            content = "是否登录"
            message = "你还未登录，是否立即登录"
        }else if(userState == 2){
            content = "是否开通VIP"
            message = "章节需要开通VIP才能阅读"
        }else{
            content = ""
            message = ""
            isTrue = true
        }
        if (!isTrue){
            GetDialog.commonConfirmPop(mActivity,content,message,object :GetDialog.OnClick{
                override fun click(position: Int) {
                    // Position 0 is the dialog's declining choice, so nothing is opened.
                    if (position == 0)return
                    if (userState == 1){
                        val intent = Intent(mActivity,LoginActivity::class.java)
                        // Request codes 2001 and 2002 come back to onActivityResult, which reloads
                        // on RESULT_OK.
                        startActivityForResult(intent,2001)
                    }else if(userState == 2){
                        val bundle = Bundle()
                        bundle.putString("url",QUtils.getUser().payurl)
                        bundle.putString("title","开通VIP")
                        bundle.putString("type","vip")
                        val intent = Intent(mActivity, NewWebView::class.java)
                        intent.putExtra("data", bundle)
                        startActivityForResult(intent,2002)
                    }else{
                        ToastUtils.showMessage(mActivity,"请稍后再试！")
                    }
                }
            })
        }
        return isTrue
    }

    override fun click(v: View?, position: Int) {
        when(v!!.id){
            R.id.top_back -> finish()
            // The current label picks the new label, and setSort is called in both branches, so
            // each tap calls it once and the label follows.
            R.id.chapter_layout_sort -> {
                if (findViewById<TextView>(R.id.chapter_tv_sort).text.toString() == "顺序"){
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "倒序"
                    adapter.setSort()
                }else{
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "顺序"
                    adapter.setSort()
                }
            }
        }
    }

    /**
     * Requests the book's chapters by id and, on success, stores them in mBook and refreshes the
     * count, list and order label; on failure nothing changes.
     */
    fun getChapterData(){
        val map = LinkedHashMap<String, Any>()
        map["id"] = mBook!!.id
        RClient.getImpl(mActivity, true)
            .bookDir(map, object : ResponseCallBack<BaseBean<Chapter>>() {
                override fun fail(mas: String?) {
                }

                override fun success(resultBean: BaseBean<Chapter>?) {
                    mBook!!.listChapter = resultBean!!.list
                    if (mBook?.listChapter != null){
                        findViewById<TextView>(R.id.chapter_tv_sum).text =
                            getString(R.string.chapter_dir, mBook!!.listChapter!!.size)
                        adapter.setList(mBook?.listChapter)
                        // A fresh list arrives in server order, so the reverse setting is applied
                        // again.
                        if (!listType)adapter.setSort()
                        findViewById<TextView>(R.id.chapter_tv_sort).text = if (listType) "顺序" else "倒叙"
                    }
                }
            })
    }

    /**
     * Same flow for comics, but the list goes to mChapter and the adapter is switched to comic
     * mode with the cover from mBook.pic.
     */
    fun getComicChapter(){
        val map = LinkedHashMap<String, Any>()
        map["id"] = mBook!!.id
        RClient.getImpl(mActivity, true)
            .cartoonChapter(map, object : ResponseCallBack<BaseBean<Chapter>>() {
                override fun fail(msg: String?) {
                }

                override fun success(resultBean: BaseBean<Chapter>?) {
                    mChapter = resultBean!!.list
                    findViewById<TextView>(R.id.chapter_tv_sum).text =
                        getString(R.string.chapter_dir, mChapter!!.size)
                    adapter.setMType("comic")
                    adapter.setMUrl(mBook!!.pic)
                    if (listType) {//顺序
                        adapter.setList(mChapter)
                    } else {
                        // In reverse mode the list is sorted in Chapter's natural order before
                        // display; in forward mode it is shown as received.
                        mChapter!!.sort()
                        adapter.setList(mChapter)
                    }
                    findViewById<TextView>(R.id.chapter_tv_sort).text =  if (listType) "顺序" else "倒叙"
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so an OK result from either
        // login (2001) or VIP (2002) reloads the chapter list of this book or comic.
        if (resultCode == RESULT_OK){
            if (mType == "comic") getComicChapter() else getChapterData()
        }
    }

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }
}
