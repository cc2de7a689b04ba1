/*
 * Shows a filterable, paged list of books or cartoons, chosen by the "type" intent extra, below
 * four rows of filter options. onCreate reads the extras through initView, requests the category
 * list that fills the first option row, then loads the first page. A filter tap that changes a
 * choice, or an "all" reset, sets the page back to 1 and marks the load as a pull, so the next
 * result replaces the list. Load-more increments the page and appends instead. getBookData turns
 * the chosen positions into request parameters, and setListData stores the server's page and page
 * count, which decide whether load-more stays enabled.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.welsanex.book.R
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.other.GridForeDecoration
import com.welsanex.book.ui.adapter.ClassifyInsideAdapter
import com.welsanex.book.ui.adapter.InsideOtherAdapter
import com.welsanex.book.ui.adapter.OptionAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_classification_all.*
import kotlinx.android.synthetic.main.classify_head_layout.view.*

class ClassificationAllActivity : BaseActivity() {
    // Header holding option rows 1 to 3 and their "all" buttons; it is added as a header of the
    // result list, so those rows scroll with the results.
    private lateinit var mHead_view: View
    private lateinit var listFirstOption: List<BookType>
    // One adapter per option row, indexed 0 to 3 in the same order as the row views; its choose
    // field is the selected position, -1 for none.
    private lateinit var listAdapter: MutableList<OptionAdapter>
    // Options of row 3; the chosen position plus one is sent as "pay".
    private val listSec = mutableListOf(BookType(1, "免费"), BookType(2, "VIP"), BookType(3, "收费"))
    // Options of row 1; the chosen position plus one is sent as "state".
    private val listThird = mutableListOf(BookType(1, "完结"), BookType(2, "连载"))
    // Options of row 2; initView appends a third entry, and the chosen position selects the sort
    // key.
    private var listClassify = mutableListOf(BookType(1, "最新"), BookType(2, "评分"))
    private lateinit var otherAdapter: InsideOtherAdapter
    private lateinit var cartoonAdapter: ClassifyInsideAdapter
    // Page to request next. It starts at 0, so the first load asks for page 0, and setListData
    // overwrites it with the page the server reports.
    var page = 0
    // Page count reported by the server; while it is 0 the last-page test never stops load-more.
    var pagejs = 0
    // When true, the next non-empty result replaces listBook instead of being appended, and a
    // failed request does not roll page back.
    private var pull_state = false
    var total = 0
    lateinit var listBook: MutableList<Book>
    // Category id sent as "cid"; -1 sends no cid. It comes from the "id" extra first, then from
    // row 0 taps.
    private var currentId = -1
    // Chosen positions in rows 2, 1 and 3 in that order; -1 means no choice and is mapped to a
    // default in getBookData.
    private var countPosition=-1
    private var statePosition=-1
    private var statusPosition=-1
    // "book" or "cartoon" picks the requests, adapter, layout and detail screen; any other value
    // sends no requests and attaches no adapter.
    private var mType: String? = ""
    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classification_all)
        initView()
        // Runs after initView, so listAdapter[0] already exists when setClassifyList fills it.
        if (mType =="book"){
            RClient.getImpl(this@ClassificationAllActivity).bookType(LinkedHashMap(),object : ResponseCallBack<BaseBean<BookType>>(){
                override fun success(resultBean: BaseBean<BookType>?) {
                    setClassifyList(resultBean!!)
                }
                override fun fail(msg: String?) {

                }
            })
        }else if (mType =="cartoon"){
            RClient.getImpl(this@ClassificationAllActivity).cartoonType(LinkedHashMap(),object : ResponseCallBack<BaseBean<BookType>>(){
                override fun success(resultBean: BaseBean<BookType>?) {
                    setClassifyList(resultBean!!)
                }
                override fun fail(msg: String?) {

                }
            })
        }
        // Created before the first getBookData, since setListData appends to it while pull_state
        // is still false.
        listBook= ArrayList()
        getBookData()
    }





    private fun initView() {
        mHead_view = LayoutInflater.from(mActivity).inflate(R.layout.classify_head_layout, null)
        intent?.apply {
            currentId = getIntExtra("id", -1)
            mType=getStringExtra("type")
        }
        top_title.text = "分类"
        listAdapter = ArrayList()
        val list = mutableListOf(
                cAll_rv_option,
                mHead_view.cAll_rv_option2,
                mHead_view.cAll_rv_option3,
                mHead_view.cAll_rv_option4)
        // Extra sort entry, making three options in listClassify whose positions 0, 1 and 2 map to
        // "uptime", "score" and "id" in getBookData.
        val type = BookType()
        type.tplid = 3
        if (mType=="book"){
            type.name = "新书"
        }else{
            type.name = "新漫"
        }
        listClassify.add(type)
        // Builds the four option rows. Row 0 gets no list yet; setClassifyList supplies it later.
        // Each grid starts with 4 spans and each branch sets its own count: 4 for row 0, 5 for the
        // others. Only rows 0 and 1 get the spacing decoration.
        for (i in 0..3) {
            val glManager = GridLayoutManager(mActivity, 4)
            when (i) {
                0 -> {
                    glManager.spanCount = 4
                    listAdapter.add(OptionAdapter(mActivity, null, i, indexClick))
                    list[i].addItemDecoration(
                            GridForeDecoration(
                                    QUtils.dip2px(mActivity, 5f), QUtils.dip2px(mActivity, 10f), false))
                }
                1 -> {
                    glManager.spanCount = 5
                    listAdapter.add(OptionAdapter(mActivity, listThird, i, indexClick))
                    list[i].addItemDecoration(
                            GridForeDecoration(
                                    QUtils.dip2px(mActivity, 5f), QUtils.dip2px(mActivity, 10f), false))
                }
                3 -> {
                    glManager.spanCount = 5
                    listAdapter.add(OptionAdapter(mActivity, listSec, i, indexClick))
                }
                2 -> {
                    glManager.spanCount = 5
                    listAdapter.add(OptionAdapter(mActivity, listClassify, i, indexClick))
                }

            }
            list[i].layoutManager = glManager
            list[i].adapter = listAdapter[i]
        }

        // Both adapters start empty and share otherClick; only the one matching mType is attached.
        otherAdapter = InsideOtherAdapter(mActivity, null, 0, otherClick)
        cartoonAdapter= ClassifyInsideAdapter(mActivity,null,otherClick)
        var llManger = LinearLayoutManager(this)
        llManger.orientation = LinearLayoutManager.VERTICAL
        // Pull-to-refresh is off, so the list grows only through load-more or filter changes.
        cAll_rv_bottom.setLoadingListener(loadingListener)
        cAll_rv_bottom.setPullRefreshEnabled(false)
        cAll_rv_bottom.setLoadingMoreEnabled(true)
        cAll_rv_bottom.setItemViewCacheSize(200)
        cAll_rv_bottom.setHasFixedSize(true)
        cAll_rv_bottom.isNestedScrollingEnabled=true


        // Row indices 0 to 3 are given to MyClick; click treats its position as the same row index
        // into listAdapter.
        cAll_tv_all1.setOnClickListener(MyClick(0))
        mHead_view.cAll_tv_all2.setOnClickListener(MyClick(1))
        mHead_view.cAll_tv_all3.setOnClickListener(MyClick(2))
        mHead_view.cAll_tv_all4.setOnClickListener(MyClick(3))
        top_back.setOnClickListener(MyClick())
        // Each "all" button starts highlighted since nothing is chosen; choosing an option clears
        // this background and a reset sets it again.
        cAll_tv_all1.background = QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
        mHead_view.cAll_tv_all2.background=QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
        mHead_view.cAll_tv_all3.background=QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
        mHead_view.cAll_tv_all4.background=QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
        cAll_rv_bottom.addHeaderView(mHead_view)
        // A book gets a one-column grid and a cartoon a three-column grid; otherwise the vertical
        // linear manager stays.
        if (mType=="book"){
            cAll_rv_bottom.adapter=otherAdapter
            llManger=GridLayoutManager(mActivity,1)
        }else if (mType=="cartoon"){
            llManger=GridLayoutManager(mActivity,3)
            cAll_rv_bottom.adapter=cartoonAdapter
        }

        cAll_rv_bottom.layoutManager=llManger


    }

    // An "all" button clears its row's stored value, highlights the button again, clears the
    // adapter's choice and reloads from page 1, replacing the list. Resetting row 0 drops cid but
    // leaves the title unchanged.
    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()

            R.id.cAll_tv_all1,R.id.cAll_tv_all2,R.id.cAll_tv_all3,R.id.cAll_tv_all4 -> {
                when (position) {
                    0 -> {
                        currentId=-1
                        cAll_tv_all1.background = QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
                    }
                    1 -> {
                        statePosition=-1
                        mHead_view.cAll_tv_all2.background = QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
                    }
                    2 -> {
                        countPosition=-1
                        mHead_view.cAll_tv_all3.background = QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
                    }
                    3 -> {
                        statusPosition=-1
                        mHead_view.cAll_tv_all4.background = QUtils.getGradientDrawable(mActivity, 4, R.color.sort_catagory)
                    }
                }
                listAdapter[position].choose = -1
                pull_state=true
                page=1
                pagejs=0
                getBookData()
            }
        }
    }

    // index is the row, position the option. Tapping the already chosen option returns without a
    // reload. Row 0 reads listFirstOption, which exists only after setClassifyList has run; it
    // stores the category id and shows its name as the title.
    private var indexClick = object : OnRecyclerViewIndexClick {
        override fun click(index: Int, position: Int) {
            if (listAdapter[index].choose==position){
                return
            }
            when (index) {
                0 -> {
                    cAll_tv_all1.background = null
                    currentId =listFirstOption[position].id
                    top_title.text=listFirstOption[position].name
                    listAdapter[0].choose = position
                }
                1 -> {
                    mHead_view.cAll_tv_all2.background = null
                    statePosition=position
                    listAdapter[1].choose = position
                }
                2 -> {
                    mHead_view.cAll_tv_all3.background = null
                    countPosition=position
                    listAdapter[2].choose = position
                }
                3 -> {
                    mHead_view.cAll_tv_all4.background = null
                    statusPosition=position
                    listAdapter[3].choose = position
                }
            }
            pull_state=true
            page=1
            pagejs=0
            getBookData()
        }

    }

    // Opens the detail screen for the tapped item, passing its id and the Book itself; position
    // indexes listBook directly. With any other mType nothing opens.
    private var otherClick = object : OnRecyclerViewIndexTypeClick {
        override fun click(index: Int, position: Int, type: Int) {
            var activity:Class<*>?=null
            if (mType == "book"){
                activity=BookContentActivity::class.java
            }else if (mType=="cartoon"){
                activity=CartoonContentActivity::class.java
            }
            if (activity!=null){
                val intent=Intent(mActivity,activity)
                intent.putExtra("id", listBook[position].id)
                intent.putExtra("book",listBook[position])
                System.out.println("漫画id: " +listBook[position].id )
                startActivity(intent)

            }


        }

    }

    // state and pay are 0 when unset, else position plus one; cid is sent only with a chosen
    // category and sort only with a row 2 choice. Example: second option in row 1, first in row 3,
    // nothing else chosen gives state 2, pay 1 and page, with no cid or sort.
    private fun getBookData() {
        val map = LinkedHashMap<String, Any>()
        if (statePosition == -1) {
            map["state"] = 0
        } else {
            map["state"] = statePosition+1
        }
        map["page"] = page
        if (currentId != -1) {
            map["cid"] = currentId
        }
        if (statusPosition==-1){
            map["pay"]=0
        }else{
            map["pay"]=statusPosition+1
        }
        when (countPosition) {
            0 -> {
                map["sort"]="uptime"
            }
            1 -> {
                map["sort"]="score"
            }
            2 -> {
                map["sort"]="id"
            }
        }


        if (mType=="book"){
            RClient.getImpl(mActivity).bookData(map, object : ResponseCallBack<BaseBean<Book>>() {
                override fun success(resultBean: BaseBean<Book>?) {
                    setListData(resultBean!!)
                }

                override fun fail(msg: String?) {
                    // A failed page is asked for again by the next load-more.
                    cAll_rv_bottom.loadMoreComplete()
                    if (!pull_state) page--
                }
            })
        }else if (mType=="cartoon"){
            RClient.getImpl(mActivity).cartoonData(map, object : ResponseCallBack<BaseBean<Book>>() {
                override fun success(resultBean: BaseBean<Book>?) {
                    setListData(resultBean!!)
                }

                // Same failure handling as the book request.
                override fun fail(msg: String?) {
                    cAll_rv_bottom.loadMoreComplete()
                    if (!pull_state) page--
                }
            })
        }

    }

    // With rows, they replace or extend listBook and the paging values are taken from the
    // response. Example: page 5 with pageJs 5 turns load-more off; page 3 with pageJs 5 keeps it
    // on.
    private fun setListData(bean: BaseBean<Book>) {
        if (bean.list!!.size!=0){
            no_message.visibility=View.GONE
            if (pull_state){
                // The only place a pull result is applied, so pull_state is reset here and later
                // pages append.
                listBook=bean.list!!
                pull_state=false
            }else{
                listBook.addAll(bean.list!!)
            }
            if (mType=="book"){
                otherAdapter.setList(listBook)
            }else if (mType=="cartoon"){
                cartoonAdapter.setList(listBook)
            }

            // The server's page, not the local count, is kept, so the next onLoadMore continues
            // from it.
            page=bean.page
            total=bean.total
            pagejs=bean.pageJs
            cAll_rv_bottom.loadMoreComplete()
            cAll_rv_bottom.refreshComplete()
            if (pagejs!=0 &&page>=pagejs){
                cAll_rv_bottom.setLoadingMoreEnabled(false)
            }else{
                cAll_rv_bottom.setLoadingMoreEnabled(true)
            }

        }else if (!pull_state && listBook.isNotEmpty()){
            // A later page that comes back empty only ends the list; the rows shown so far stay.
            cAll_rv_bottom.loadMoreComplete()
            cAll_rv_bottom.setLoadingMoreEnabled(false)
        }else{
            // An empty first load or empty filtered load shows no_message and empties both
            // listBook and the adapter; pull_state stays as it was.
            no_message.visibility=View.VISIBLE
            cAll_rv_bottom.setLoadingMoreEnabled(false)
            listBook.clear()
            if (mType=="book"){
                otherAdapter.clearList()
            }else if (mType=="cartoon"){
                cartoonAdapter.clearList()
            }

        }

    }

    // Preselects the category whose id equals the id passed in the intent. The loop stops at
    // the first match; with no match the categories are shown with none chosen.
    private fun setClassifyList(resultBean: BaseBean<BookType>) {
        listFirstOption = resultBean.list!!
        // Passing -1 to setList leaves no category chosen.
        if (currentId==-1){
            listAdapter[0].setList(listFirstOption,-1)
        }else{
            for (a in listFirstOption.indices){
                if (listFirstOption[a].id==currentId){
                    listAdapter[0].setList(listFirstOption,a)
                    return
                }
            }
            listAdapter[0].setList(listFirstOption,-1)
        }

    }
    private fun setTitle(){
        if (currentId==-1){
            top_title.text="全部"
        }else{
            for (a in listFirstOption.indices){
                if (listFirstOption[a].id==currentId){
                    top_title.text=listFirstOption[a].name
                    return
                }
            }
        }

    }
    // onRefresh restarts from page 1 and replaces the list, like a filter change. onLoadMore uses
    // the same last-page test as setListData: with pageJs 4 and page 4 it only shows a message and
    // turns load-more off; otherwise it asks for the next page.
    private val loadingListener=object :SCRecyclerView.LoadingListener{
        override fun onRefresh() {
            page=1
            pagejs=0
            pull_state=true
            getBookData()
        }

        override fun onLoadMore() {
            if (pagejs!=0 && page>=pagejs){
                ToastUtils.showMessage(applicationContext,"没有更多内容了")
                cAll_rv_bottom.loadMoreComplete()
                cAll_rv_bottom.setLoadingMoreEnabled(false)
            }else{
                page++
                getBookData()
            }

        }

    }
}
