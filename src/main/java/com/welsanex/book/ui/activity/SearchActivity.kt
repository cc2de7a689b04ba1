/*
 * Shows the saved search terms as tappable tags and starts the result screen for a typed or tapped
 * term. History is read from CatchUtils into mList, copied into FlowTag entries in mSearcData and
 * passed to tv_flow. These three are emptied together when history is cleared and rebuilt together
 * when the result screen returns. The state flag lets only one result screen start until
 * onActivityResult resets it, and searchType is sent along with the term.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo

import com.welsanex.book.bean.FlowTag
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.FlowTagLiveList
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.PhoneKeyUtil
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.StatusBarUtil
import com.welsanex.book.utils.ToastUtils
import com.welsanex.book.R
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(), ViewTreeObserver.OnGlobalLayoutListener {

    private var searchType = 0
    // Tag entries built from mList in the same order; it must be emptied before updateSearchData
    // runs again, because that method only appends.
    private lateinit var mSearcData: MutableList<FlowTag>
    // Blocks repeated searches until the result screen has returned
    private var state = true
    private lateinit var mList: MutableList<String>
    override fun getStateView(): View {
        return findViewById(com.welsanex.book.R.id.search_top_view)
    }

    override fun click(v: View?, position: Int) {
        when (v!!.id) {
            R.id.search_iv_back -> finish()
            R.id.search_tv_search -> searchMethod()
            // Does nothing when there is no history, so no toast appears. Otherwise stored
            // history, mList, the tag view's list and child views, and mSearcData are all emptied,
            // and the placeholder is shown.
            R.id.search_tv_clear -> {
                if (mList.size > 0) {
                    CatchUtils.cloneSearch()
                    mList.clear()
                    tv_flow.visibility = View.GONE
                    iv_no_data.visibility = View.VISIBLE
                    tv_flow.mDataList.clear()
                    tv_flow.removeAllViews()
                    mSearcData.clear()
                    ToastUtils.showMessage(mActivity,"清空历史记录！")
                }
            }
            R.id.search_type -> {
                // Flips between 0 and 1; any other starting value, such as a moduleSite of 2,
                // becomes 0 on the first tap.
                searchType = if (searchType == 0) 1 else 0
                search_type.text = if (searchType == 1) "小说" else "漫画"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(com.welsanex.book.R.layout.activity_search)

        mList = CatchUtils.getSearchHistory()
        searchType = CatchUtils.getAppParams().moduleSite
        search_type.text = if (searchType == 1) "小说" else "漫画"
        search_type.setOnClickListener(MyClick())
        search_layout_et.background = QUtils.getGradientDrawable(this, 8, com.welsanex.book.R.color.search_et)
        search_tv_search.setOnClickListener(MyClick())
        search_iv_back.setOnClickListener(MyClick())

        search_tv_clear.setOnClickListener(MyClick())

        StatusBarUtil.StatusBarLightMode(mActivity)
        mSearcData = ArrayList()


        updateSearchData()

        tv_flow.setOnItemClickListener(object : FlowTagLiveList.onItemClickListener {
            override fun onClick(view: View?, tag: FlowTag?) {
                searchMethod(tag!!.title)
            }

        })

        // Action id 0 with a key event covers the Enter key on a hardware keyboard.
        search_et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == 0 && event != null)) {
                searchMethod()
                true
            } else {
                false
            }
        }

    }

    // An empty tag means the term is read from the text field. If the field is also empty, the
    // result screen starts without key or type extras.
    fun searchMethod(tag: String = "") {

        if (!state) return
        println(mList+"*****"+mSearcData)
        // Cleared before launching, so further taps or editor actions are ignored until
        // onActivityResult sets it back.
        state = false

        var message = tag
        if (tag == "") message = search_et.text.toString()
        val intent = Intent(mActivity, SearchResultActivity::class.java)
        if (message != "") {
            intent.putExtra("key", message)
            intent.putExtra("type", searchType)
        }
        startActivityForResult(intent, 123)
    }

    // Runs for any request and result code: history is reloaded from CatchUtils, the tags are
    // rebuilt from empty, and searching is allowed again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mSearcData.clear()
        tv_flow.mDataList.clear()
        tv_flow.removeAllViews()
        mList = CatchUtils.getSearchHistory()
        updateSearchData()
        state = true
    }

    // Each term's list index becomes its FlowTag id; for example, history [a, b] becomes tags (0,
    // a) and (1, b). With no terms, the placeholder replaces the tag view.
    fun updateSearchData() {

        for (i in mList.indices) {
            mSearcData.add(FlowTag(i, mList[i]))
        }
        if(mSearcData.size > 0){
            iv_no_data.visibility = View.GONE
            tv_flow.visibility = View.VISIBLE
        }else{
            iv_no_data.visibility = View.VISIBLE
            tv_flow.visibility = View.GONE
        }

        tv_flow.setData(mSearcData)


    }

    override fun onResume() {
        super.onResume()
        root_layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onPause() {
        super.onPause()
        root_layout.viewTreeObserver.removeGlobalOnLayoutListener(this)
    }

    override fun onGlobalLayout() {
        if (PhoneKeyUtil.isNavigationBarShow(this)) {
            Logger.i("mainActivity", "我显示了")
        } else {
            Logger.i("mainActivity", "我隐藏了")
        }
    }
}
