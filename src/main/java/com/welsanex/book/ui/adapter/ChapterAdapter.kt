package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Chapter
import com.welsanex.book.inf.OnRecyclerViewIndexClick
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

/**
 * Full chapter list of a book or a comic. A click reports (chapter zid, chapter pay): pay -1 needs
 * login, 1 needs VIP, anything else is free to open. The list is copied, so setSort never
 * reverses the caller's list.
 */
class ChapterAdapter(private var context: Context, list: List<Chapter>?, private var onRecyclerViewIndexClick: OnRecyclerViewIndexClick)
    : RecyclerView.Adapter<ChapterAdapter.Companion.ChapterViewHolder>() {
    companion object {
        class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.itemChapter_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.itemChapter_tv_name)
            val ivState: ImageView = itemView.findViewById(R.id.itemChapter_iv_state)
        }
    }

    private var list: MutableList<Chapter> = ArrayList(list ?: ArrayList())
    // "book" or "comic"; comic rows show a cover
    private var mType = "book"
    // comic cover, shown for chapters without their own picture
    private var mUrl = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        return ChapterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false))
    }

    override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
        val chapter = list[position]
        holder.tvName.text = chapter.name
        if (mType == "comic") {
            holder.ivIcon.visibility = View.VISIBLE
            QUtils.loadImage(holder.ivIcon, if (chapter.pic != "") chapter.pic else mUrl,
                GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL))
        } else holder.ivIcon.visibility = View.GONE
        // pay 3 is an unlocked chapter, any other nonzero pay is locked
        holder.ivState.visibility = if (chapter.pay == 0) View.GONE else View.VISIBLE
        holder.ivState.setImageResource(if (chapter.pay == 3) R.mipmap.icon_unlock else R.mipmap.icon_lock)
        holder.itemView.setOnClickListener {
            onRecyclerViewIndexClick.click(chapter.zid, chapter.pay)
        }
    }

    override fun getItemCount() = list.size

    fun setList(list: List<Chapter>?) {
        this.list = ArrayList(list ?: ArrayList())
        notifyDataSetChanged()
    }

    /**
     * Reverses the current order.
     */
    fun setSort() {
        list.reverse()
        notifyDataSetChanged()
    }

    fun setMType(type: String) {
        mType = type
        notifyDataSetChanged()
    }

    fun setMUrl(url: String) {
        mUrl = url
        notifyDataSetChanged()
    }
}
