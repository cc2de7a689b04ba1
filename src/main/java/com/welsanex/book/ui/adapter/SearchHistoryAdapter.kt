/*
 * Shows past search strings in a RecyclerView, one row per string, and reports a tapped row to the
 * click listener by its index. The list may start out null. In that case getItemCount reports
 * zero, so no row is ever bound. setList replaces the whole list and redraws every row.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.utils.QUtils

class SearchHistoryAdapter(context: Context, list: List<String>?, click: OnRecyclerViewClickListener): RecyclerView.Adapter<SearchHistoryAdapter.Companion.SearchHistoryViewHolder>() {

    private var context = context
    private var click = click
    private var list: List<String>? = null

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHistoryViewHolder {
        return SearchHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_history,parent,false))
    }

    override fun onBindViewHolder(holder: SearchHistoryViewHolder, position: Int) {
        holder.text.background = QUtils.getGradientDrawable(context,15,R.color.menu_color)
        // Binding only happens for positions below getItemCount, which is zero while list is null,
        // so the non-null assertion holds whenever this runs.
        holder.text.text = list!![position]
        holder.root.setOnClickListener {
            // The listener gets the index captured when this row was bound, not the string itself.
            click.click(position)
        }
    }

    override fun getItemCount(): Int = if(list != null) list!!.size else 0

    fun setList(list: List<String>){
        this.list = list
        notifyDataSetChanged()
    }

    companion object{
        class SearchHistoryViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            val text: TextView = itemView.findViewById(R.id.itemSearch_tv)
            val root: ConstraintLayout = itemView.findViewById(R.id.itemSearch_root)
        }
    }
}
