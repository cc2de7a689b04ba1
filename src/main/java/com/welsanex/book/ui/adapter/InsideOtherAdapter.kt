/*
 * Lists books as line rows, each with a cover sized from the screen width, name, author, score,
 * text and a hits label. A tap reports three values to the OnRecyclerViewIndexTypeClick: the
 * section index fixed at construction, the row position and TYPE_LINE. The list can be swapped
 * with setList or emptied in place with clearList. Both redraw every row.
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
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.ui.adapter.InsideOtherAdapter.Companion.InsideOtherViewHolder
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils

/**
 * index is never changed here. The listener uses it to tell which section a click came from.
 */
class InsideOtherAdapter(private var context: Context, private var list: MutableList<Book>?, private var index: Int, private var onRecyclerViewIndexTypeClick: OnRecyclerViewIndexTypeClick) : RecyclerView.Adapter<InsideOtherViewHolder>() {
    companion object {
        class InsideOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.insideOther_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.insideOther_tv_name)
            val tvScore: TextView = itemView.findViewById(R.id.insideOther_tv_score)
            val tvText: TextView = itemView.findViewById(R.id.insideOther_tv_text)
            val tvHits: TextView = itemView.findViewById(R.id.insideOther_tv_hits)
            val root: ConstraintLayout = itemView.findViewById(R.id.insideOther_root)
            val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsideOtherViewHolder {
        return InsideOtherViewHolder(LayoutInflater.from(context).inflate(R.layout.inside_other, parent, false))
    }

    override fun onBindViewHolder(holder: InsideOtherViewHolder, position: Int) {
        // The icon's layout params are changed in place. For example, a dmWidth of 1080 gives a
        // width of 226 (1080 × 0.21 = 226.8, cut down) and a height of 282 (226 × 1.25 = 282.5,
        // cut down), a 4:5 cover.
        var params=holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        params.width=(ScreenUtils.dmWidth.times(0.21f)).toInt()
        params.height=(params.width*1.25f).toInt()
        // Only the right-side corners of the cover are rounded, with radius 7.
        QUtils.loadImage(holder.ivIcon,list!![position].pic,
                GlideRoundedCornersTransform(context,7f,GlideRoundedCornersTransform.CornerType.RIGHT))
        holder.tvName.setText(list!![position].name)
        // A fixed author label goes in front of the author name.
        holder.tvAuthor.setText("作者："+list!![position].author)
        // The score is shown through QUtils.setScoreSize, not setText, so the helper decides how
        // it looks.
        QUtils.setScoreSize(holder.tvScore,list!![position].score)
        holder.tvText.setText(list!![position].text)
        // A new background drawable is built from 12 and theme_color on every bind.
        holder.tvHits.setBackground(QUtils.getGradientDrawable(context,12,R.color.theme_color))
        // The hits text comes from Book.addHits(), not from a raw field.
        holder.tvHits.setText(list!![position].addHits())
        holder.root.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                onRecyclerViewIndexTypeClick.click(index,position,OnRecyclerViewIndexTypeClick.TYPE_LINE)
            }
        } )
    }

    override fun getItemCount(): Int {
        return list?.size?:0
    }
    fun setList(list: MutableList<Book>?) {
        this.list = list
        notifyDataSetChanged()
    }
    /**
     * Clears the same MutableList object the adapter was given, so the caller's list is emptied
     * too. With a null list nothing happens and no redraw is sent.
     */
    fun clearList() {
        this.list?.let {
            it.clear()
            notifyDataSetChanged()
        }
    }
}
