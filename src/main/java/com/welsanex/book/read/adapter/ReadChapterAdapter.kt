/*
 * Shows a book's chapters in a RecyclerView and marks the chapter being read; every other chapter
 * is shown as downloaded, unlocked, locked or plain. The adapter holds its own list and the index
 * of the current chapter, and setSort reverses both together. setCurrentId and changeDownloadState
 * map a caller's position onto the possibly reversed list by checking the chapter's zid. Row taps
 * are reported back as list positions through RecycleViewClickListener.
 */
package com.welsanex.book.read.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Chapter

class ReadChapterAdapter(
    private val context: Context,
    list: List<Chapter>?,
    private val clickListener: RecycleViewClickListener,
    var currentPosition: Int
) :
    RecyclerView.Adapter<ReadChapterAdapter.ReadChapterViewHolder>() {
    private var userState = true
    /**
     * Starts as a copy of the constructor list; setData later swaps in the caller's list object
     * itself.
     */
    var mList: MutableList<Chapter>? = ArrayList<Chapter>()

    init {
        list?.let {
            mList!!.addAll(it)
        }
    }

    /**
     * ID不匹配时视为列表已倒序，按倒序换算位置
     */
    fun setCurrentId(currentId: Int, currentPosition: Int) {
        var position = currentPosition
        // currentPosition must index the list. If that row's zid is not currentId, the list is
        // taken as reversed: with 10 chapters, position 2 maps to 10 - 2 - 1 = 7.
        if (mList!![currentPosition].zid != currentId) {
            position = mList!!.size - currentPosition - 1
        }
        val oldPosition = this.currentPosition
        this.currentPosition = position
        // Both the old and the new rows are rebound, so the reading label moves.
        notifyItemChanged(oldPosition)
        notifyItemChanged(this.currentPosition)
    }

    fun changeDownloadState(currentId: Int, currentPosition: Int) {
        var position = currentPosition
        if (mList!![currentPosition].zid != currentId) {
            position = mList!!.size - currentPosition - 1
        }
        // The same reversed-position rule as setCurrentId picks the row whose text is cleared.
        mList!![position].text = ""
        notifyItemChanged(position)
    }

    class ReadChapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var tvName: TextView = itemView.findViewById(R.id.itemReadChapter_tv_name)
        var tvState: TextView = itemView.findViewById(R.id.itemReadChapter_tv_state)
        var layoutRoot: RelativeLayout = itemView.findViewById(R.id.itemReadChapter_layout_root)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadChapterViewHolder {
        val itemView =
                LayoutInflater.from(context).inflate(R.layout.item_read_chapter, parent, false);
        return ReadChapterViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ReadChapterViewHolder, position: Int) {
        holder.tvName.text = mList!![position].name
        // Cleared first because a recycled row may still carry a lock icon from an earlier bind.
        holder.tvState.background = null
        val pay = mList!![position].pay
        // The current row always gets the reading label. Otherwise c_state 1 comes first, then pay
        // 3 shows the unlock icon, and any other nonzero pay shows the lock icon.
        if (position == currentPosition) {
            holder.tvState.text = "正在阅读"
        } else {
            if (mList!![position].c_state == 1) {
                holder.tvState.text = "已下载"
            } else if (pay == 3) {
                holder.tvState.text = ""
                holder.tvState.background = context.getDrawable(R.mipmap.icon_unlock)
            } else if (pay != 0) {
                holder.tvState.text = ""
                holder.tvState.background = context.getDrawable(R.mipmap.icon_lock)
            } else {
                holder.tvState.text = ""
            }
        }
        if (position == currentPosition) {
            holder.tvName.setTextColor(
                    ResourcesCompat.getColor(
                            context.resources,
                            R.color.fileSearcherBlack,
                            null
                    )
            )
            holder.tvState.setTextColor(
                    ResourcesCompat.getColor(
                            context.resources,
                            R.color.fileSearcherBlack, null
                    )
            )
        } else {
            holder.tvName.setTextColor(
                    ResourcesCompat.getColor(
                            context.resources,
                            R.color.search_all_ranking4,
                            null
                    )
            )
            holder.tvState.setTextColor(
                    ResourcesCompat.getColor(
                            context.resources,
                            R.color.search_all_ranking4, null
                    )
            )
        }

        holder.layoutRoot.setOnClickListener {
            clickListener.click(position)
        }
    }

    fun setSort() {
        mList!!.reverse()
        // Mirroring the index keeps the same chapter marked: index 0 of 5 chapters becomes 4.
        currentPosition = mList!!.size - currentPosition - 1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mList?.size ?: 0
    }

    fun setData(data: List<Chapter>?, userSte: Boolean) {
        mList = data as MutableList<Chapter>?
        userState = userSte
        notifyDataSetChanged()
    }


    interface RecycleViewClickListener {
        fun click(position: Int)
    }

}
