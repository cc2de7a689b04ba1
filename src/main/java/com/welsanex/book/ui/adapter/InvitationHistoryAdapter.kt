/*
 * Shows reading-history rows from ReadBookBean items, each with a cover, book name, author,
 * chapter name and the addTime text. Every bind loads the cover through QUtils with a rounding
 * radius of 0 and prints the book name to standard output. Clicks are passed on only when a
 * listener was supplied.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.ReadBookBean
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

/**
 * A null list yields zero rows. The list is public and can be swapped without going through the
 * adapter. A tapped row reports its position to click, when one is given.
 */
class InvitationHistoryAdapter(var context: Context, var list: List<ReadBookBean>?, var click: OnRecyclerViewClickListener? = null) : RecyclerView.Adapter<InvitationHistoryAdapter.InvitationHistoryViewHolder>() {

    /**
     * As an inner class, each holder keeps a reference to its adapter.
     */
    inner class InvitationHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivIcon: ImageView = itemView.findViewById(R.id.item_img)
        var tvName: TextView = itemView.findViewById(R.id.item_name)
        var tvChapter: TextView = itemView.findViewById(R.id.item_chapter)
        var author: TextView = itemView.findViewById(R.id.item_author)
        var time: TextView = itemView.findViewById(R.id.item_time)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationHistoryViewHolder {
        return InvitationHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_read_record, parent, false))
    }

    override fun onBindViewHolder(holder: InvitationHistoryViewHolder, position: Int) {
        holder.tvName.setText(list!![position].name)
        holder.author.setText(list!![position].author)
        holder.tvChapter.setText(list!![position].chapter_name)
        holder.time.setText(list!![position].addTime)
        // Reads holder.adapterPosition when the tap happens, not the bound position. A row that is
        // being removed can report RecyclerView.NO_POSITION (-1). The safe call skips the report
        // when no listener was given.
        holder.itemView.setOnClickListener { click?.click(holder.adapterPosition) }
        // Runs on every bind, including rebinds while scrolling.
        println("查询数据： " + list!![position].name)
        // The transform is given a radius of 0f for all corners.
        QUtils.loadImage(holder.ivIcon,list!![position].pic,
                GlideRoundedCornersTransform(context,0f,GlideRoundedCornersTransform.CornerType.ALL)
        )
    }

    override fun getItemCount(): Int {
        return list?.size?:0
    }
}
