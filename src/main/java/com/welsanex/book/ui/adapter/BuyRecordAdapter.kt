/*
 * Lists purchase records in a RecyclerView using the item_read_record layout. Each row shows a
 * book's name, author, count of purchased chapters, total spent and cover. Rows are created in
 * onCreateViewHolder and filled in onBindViewHolder. A tap on a row's layout sends its position to
 * the listener passed in at construction.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

class BuyRecordAdapter(var context: Context, var list: MutableList<Book>?, var click: OnRecyclerViewClickListener):
   RecyclerView.Adapter<BuyRecordAdapter.ReadViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadViewHolder {
        return ReadViewHolder(LayoutInflater.from(context).inflate(R.layout.item_read_record, parent, false))
    }

    override fun onBindViewHolder(holder: ReadViewHolder, position: Int) {
        holder.tvName.text = list!![position].name;
        holder.author.text = list!![position].author
        // The purchased count comes from the nums field, and the total spent comes from cion.
        holder.tvChapter.text = "已购买: ${list!![position].nums}话"
        holder.tvConsume.text = "总消耗：" + list!![position].cion
        // A corner radius of 0 with CornerType.ALL gives the cover square corners while still
        // loading it through the same transform used elsewhere.
        QUtils.loadImage(holder.ivIcon, list!![position].pic,GlideRoundedCornersTransform(context, 0f, GlideRoundedCornersTransform.CornerType.ALL))
        holder.layout.setOnClickListener {
            // The listener gets the position as it was when this row was bound.
            click.click(position)
        }
    }

    /**
     * A null list yields zero rows, so onBindViewHolder is never asked to read from it.
     */
    override fun getItemCount()= if(list == null) 0 else list!!.size

    /**
     * Declared inner, so each holder keeps a reference to its enclosing adapter instance.
     */
    inner class ReadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: ConstraintLayout = itemView.findViewById(R.id.layout)
        var ivIcon: ImageView = itemView.findViewById(R.id.item_img)
        var tvName: TextView = itemView.findViewById(R.id.item_name)
        var tvChapter: TextView = itemView.findViewById(R.id.item_chapter)
        var author: TextView = itemView.findViewById(R.id.item_author)
        var tvConsume: TextView = itemView.findViewById(R.id.item_consume)
        var time: TextView  = itemView.findViewById(R.id.item_time)
    }
}
