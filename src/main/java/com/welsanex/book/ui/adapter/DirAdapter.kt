/*
 * Shows one item_dir row for each Chapter, with its name and a lock icon. setList swaps the list
 * by reference and redraws, and a null list shows no rows. The listener gets the row position, so
 * the owner maps it back to the chapter in its own list.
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
import com.welsanex.book.bean.Chapter
import com.welsanex.book.inf.OnRecyclerViewClickListener

/**
 * The few-chapter preview of the detail page. A click reports the row position.
 */
class DirAdapter(private var context: Activity, private var list: MutableList<Chapter>?, private var onRecyclerViewClickListener: OnRecyclerViewClickListener)
    : RecyclerView.Adapter<DirAdapter.Companion.DirViewHolder>() {
    companion object {
        class DirViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.itemDir_tv_name)
            val ivState: ImageView = itemView.findViewById(R.id.itemDir_iv_state)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirViewHolder {
        return DirViewHolder(LayoutInflater.from(context).inflate(R.layout.item_dir, parent, false))
    }

    override fun onBindViewHolder(holder: DirViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        // a locked chapter (-1 login, 1 VIP, 2 coins) shows the lock
        holder.ivState.visibility = if (list!![position].pay == 0) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { onRecyclerViewClickListener.click(position) }
    }

    /**
     * A null list yields zero rows, so the list!! in onBindViewHolder is never reached for it.
     */
    override fun getItemCount() = list?.size ?: 0

    fun setList(list: MutableList<Chapter>?) {
        // No copy is made; later changes to that list show up after a notify.
        this.list = list
        notifyDataSetChanged()
    }
}
