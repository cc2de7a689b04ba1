/*
 * Shows book or comic categories in a two-column grid and opens ClassificationAllActivity for the
 * tapped one. onCreate reads the "type" extra, sets up the SCRecyclerView with its adapter and
 * spacing, then requests either book types or cartoon types. The success callback stores the
 * result in list and hands that same list to the adapter, and recyclerViewClick reads list by
 * position to find the category.
 */
package com.welsanex.book.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.ui.adapter.ClassificationAdapter
import com.welsanex.book.ui.base.BaseActivity
import com.welsanex.book.ui.view.RecyclerViewSpacesItemDecoration
import com.welsanex.book.ui.view.screcyclerview.SCRecyclerView
import com.welsanex.book.R

class ClassificationActivity : BaseActivity() {
    private lateinit var adapter: ClassificationAdapter
    /**
     * Assigned only in a success callback; a type other than "book" or "cartoon" sends no request
     * and leaves it unset.
     */
    private lateinit var list: List<BookType>
    private var mType: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classification)
        findViewById<TextView>(R.id.top_title).text = "分类"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        mType = intent.getStringExtra("type")
        // Two category cells per row.
        val manager = GridLayoutManager(mActivity,2)
        findViewById<SCRecyclerView>(R.id.classification_rv).layoutManager = manager
        adapter = ClassificationAdapter(mActivity,null,recyclerViewClick)
        findViewById<SCRecyclerView>(R.id.classification_rv).adapter = adapter
        // Each key names one side of an item's spacing; only bottom and right get 50.
        val spaces = HashMap<String,Int>()
        spaces["top_decoration"] = 0
        spaces["bottom_decoration"] = 50
        spaces["left_decoration"] = 0
        spaces["right_decoration"] = 50
        findViewById<SCRecyclerView>(R.id.classification_rv).addItemDecoration(RecyclerViewSpacesItemDecoration( spaces))
        val map = LinkedHashMap<String,Any>()
        // Both requests send the value 1 under type-specific keys, book_num and book_pic here,
        // comic_num and comic_pic for cartoons.
        if (mType == "book"){
            map["book_num"] = 1
            map["book_pic"] = 1
            RClient.getImpl( this)
                .bookType(map, object : ResponseCallBack<BaseBean<BookType>>() {
                    // Failures are ignored, so the grid stays empty.
                    override fun fail(msg: String?) {
                    }
                    override fun success(resultBean: BaseBean<BookType>?) {
                        list = resultBean!!.list!!
                        adapter.setList(list)
                    }
                })
        }else if (mType == "cartoon"){
            map["comic_num"] = 1
            map["comic_pic"] = 1
            RClient.getImpl( this)
                .cartoonType(map, object : ResponseCallBack<BaseBean<BookType>>() {
                    override fun fail(msg: String?) {
                    }
                    override fun success(resultBean: BaseBean<BookType>?) {
                        list = resultBean!!.list!!
                        adapter.setList(list)
                    }
                })
        }
    }

    private val recyclerViewClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            val intent = Intent(mActivity, ClassificationAllActivity::class.java)
            // position indexes the same list given to the adapter, so both must stay in step. The
            // category's id goes on as "id", and the type extra is forwarded unchanged.
            intent.putExtra("id",list[position].id)
            intent.putExtra("type",mType)
            startActivity(intent)
        }
    }

    /**
     * Only the back button is handled here; it closes the screen.
     */
    override fun click(v: View?, position: Int) {
        when(v!!.id){
            R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }
}
