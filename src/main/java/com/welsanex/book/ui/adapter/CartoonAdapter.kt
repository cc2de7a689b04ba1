package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick

/**
 * Sections of the comic home. Rows 0 and 2 are three-column grids, every other row a vertical
 * list. Clicks report (row, comic index in the row, action code) as in CityAdapter: "more" is
 * (row, 0, 1), a grid comic (row, index, 2), a list comic (row, index, 0).
 */
class CartoonAdapter(private val context: Context?, private var list: MutableList<BookType>?, private var onRecyclerViewIndexTypeClick: OnRecyclerViewIndexTypeClick) : RecyclerView.Adapter<CartoonAdapter.SectionViewHolder>() {

    /**
     * The module the sections belong to ("comic" on the comic home).
     */
    var moduleType: String = ""

    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById(R.id.item_tv_name) as TextView
        val rv = itemView.findViewById(R.id.itemCityRecommend_rv) as RecyclerView
        val more = itemView.findViewById(R.id.itemCityRecommend_tv_more) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_city_recommend, parent, false))
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        holder.more.setOnClickListener {
            onRecyclerViewIndexTypeClick.click(position, 0, OnRecyclerViewIndexTypeClick.TYPE_MORE)
        }
        if (getItemViewType(position) == 0) {
            holder.rv.layoutManager = GridLayoutManager(context, 3)
            holder.rv.adapter = InsideRecommendAdapter(context!!, list!![position].books, InsideRecommendAdapter.TYPE_FIRST, position, onRecyclerViewIndexTypeClick)
        } else {
            holder.rv.layoutManager = LinearLayoutManager(context)
            holder.rv.adapter = InsideOtherAdapter(context!!, list!![position].books?.toMutableList(), position, onRecyclerViewIndexTypeClick)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == 2) 0 else 1
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun setList(list: MutableList<BookType>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Empties the held list in place, without notifying; setList follows.
     */
    fun clearData() {
        list?.clear()
    }
}
