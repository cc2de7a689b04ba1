/*
 * Shows one row of BookType names and highlights the entry whose position equals choose. A tap
 * reports the row index given at construction together with the tapped position. setList swaps in
 * the list and the selection together, and every change to choose redraws all cells.
 */
package com.welsanex.book.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.utils.QUtils

/**
 * One row of filter options. index is the row, passed back with the tapped position; choose is
 * the highlighted position, -1 for none.
 */
class OptionAdapter(private var context: Activity, list: MutableList<BookType>?, private var index: Int, private var click: OnRecyclerViewIndexClick) :
    RecyclerView.Adapter<OptionAdapter.Companion.OptionViewHolder>() {

    private var list: List<BookType>? = list

    /**
     * Every assignment runs notifyDataSetChanged, including the one made from setList. All cells
     * then rebind, and only the one at choose gets the background; -1 matches no position.
     */
    var choose: Int = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    companion object {
        class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.itemOption_tv)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        return OptionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_option, parent, false))
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // The constructor may leave list null. getItemCount then returns 0, so bind is only called
        // once a list exists.
        holder.tvName.text = list!![position].name
        holder.tvName.background = if (position == choose) QUtils.getGradientDrawable(context, 4, R.color.sort_catagory) else null
        holder.tvName.setOnClickListener { click.click(index, position) }
    }

    override fun getItemCount(): Int = list?.size ?: 0

    /**
     * list is assigned before choose because choose's setter triggers the refresh, and that
     * refresh must read the new list.
     */
    fun setList(list: List<BookType>, choose: Int) {
        this.list = list
        this.choose = choose
    }
}
