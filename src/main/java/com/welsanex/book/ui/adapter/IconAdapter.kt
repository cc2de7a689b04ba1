/*
 * Fills a grid with exactly eight cells. Each cell shows the drawable that
 * User.getIconFromPosition returns for its position, and a tap sends that position to the listener
 * passed in.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.inf.OnRecyclerViewClickListener

/**
 * The avatar grid of GetDialog.iconChangeDialog: the eight avatars of User.getIconFromPosition. A tap
 * reports the grid index.
 */
class IconAdapter(private val context: Context, private val click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.itemIcon_iv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(LayoutInflater.from(context).inflate(R.layout.item_icon, parent, false))
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        holder.icon.setImageResource(User.getIconFromPosition(position))
        // The lambda captures the position at bind time. Nothing is ever inserted or moved, so
        // this value stays the cell's index.
        holder.icon.setOnClickListener { click.click(position) }
    }

    /**
     * The count is fixed, so getIconFromPosition is only ever called with 0 through 7.
     */
    override fun getItemCount(): Int = 8
}
