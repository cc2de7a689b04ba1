/*
 * Inflates an item_classify_inside cell for each Book, with its cover and name. setList swaps the
 * held reference, while clearList empties the very list object that was passed in, so the caller's
 * list changes too.
 */
package com.welsanex.book.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

/**
 * Comic grid cells: cover and name. Clicks report (0, position, 0).
 */
class ClassifyInsideAdapter(private var context: Activity, private var list: MutableList<Book>?, private var click: OnRecyclerViewIndexTypeClick) :
    RecyclerView.Adapter<ClassifyInsideAdapter.Companion.ClassifyInsideViewHolder>() {

    companion object {
        class ClassifyInsideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.classifyInside_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.classifyInside_tv_name)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassifyInsideViewHolder {
        return ClassifyInsideViewHolder(LayoutInflater.from(context).inflate(R.layout.item_classify_inside, parent, false))
    }

    override fun onBindViewHolder(holder: ClassifyInsideViewHolder, position: Int) {
        val book = list!![position]
        QUtils.loadImage(holder.ivIcon, book.pic, GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL))
        holder.tvName.text = book.name
        // The first and last arguments are fixed at 0, so the owner tells cells apart only by
        // position.
        holder.itemView.setOnClickListener { click.click(0, position, 0) }
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = list?.size ?: 0

    fun setList(list: MutableList<Book>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun clearList() {
        // Clears in place, so the list given to the constructor or to setList is emptied as well;
        // a null list stays null.
        list?.clear()
        notifyDataSetChanged()
    }
}
