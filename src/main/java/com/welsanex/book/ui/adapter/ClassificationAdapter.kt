/*
 * Inflates an item_classification row for each BookType and fills it in onBindViewHolder; setList
 * swaps the whole list and redraws. A tap passes only the row position to the listener, so the
 * owner looks the category up in its own list.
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
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

/**
 * Category tiles: the first cover of the category, its name and how many works it holds. A null
 * list shows nothing until setList.
 */
class ClassificationAdapter(private var context: Activity, private var list: List<BookType>?, private var click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<ClassificationAdapter.Companion.ClassificationViewHolder>() {

    companion object {
        class ClassificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.itemClassify_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.itemClassify_tv_name)
            val tvNum: TextView = itemView.findViewById(R.id.itemClassify_tv_num)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassificationViewHolder {
        return ClassificationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_classification, parent, false))
    }

    override fun onBindViewHolder(holder: ClassificationViewHolder, position: Int) {
        // Reached only when getItemCount is above zero, so a null list never gets here.
        val type = list!![position]
        holder.tvName.text = type.name
        // A bookNum of 12 shows "12部作品".
        holder.tvNum.text = type.bookNum.toString() + "部作品"
        // firstOrNull covers both a null bookPic and an empty one.
        val pic = type.bookPic?.firstOrNull()
        if (pic != null) {
            QUtils.loadImage(holder.ivIcon, pic, GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL))
        }
        holder.itemView.setOnClickListener { click.click(position) }
    }

    override fun getItemCount(): Int = list?.size ?: 0

    fun setList(list: List<BookType>) {
        // The list is kept by reference, not copied.
        this.list = list
        notifyDataSetChanged()
    }
}
