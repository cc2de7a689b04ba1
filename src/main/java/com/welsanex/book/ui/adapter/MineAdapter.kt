/*
 * Binds a list of FragmentMine.SettingOption into menu rows. Each row shows the option's res
 * drawable and name, and a tap anywhere on the row reports its position through click. The view
 * holder is declared in the companion object, so it is a nested class and holds no reference to
 * the adapter.
 */
package com.welsanex.book.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.ui.fragment.FragmentMine

/**
 * Rows of the mine tab's menu: each shows the option's icon and name and reports its position.
 */
class MineAdapter(activity: FragmentActivity, list: List<FragmentMine.SettingOption>, click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<MineAdapter.Companion.MineViewHolder>() {

    /**
     * The constructor arguments are copied into private vars that nothing reassigns. The list is
     * read on every bind and for the count.
     */
    private var activity = activity
    private var list = list
    private var click = click

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MineViewHolder {
        return MineViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_mine, parent, false))
    }

    /**
     * The icon and the name both come from list[position]. The click lambda captures this same
     * position, so the reported index always matches the row that was bound.
     */
    override fun onBindViewHolder(holder: MineViewHolder, position: Int) {
        holder.icon.setImageResource(list[position].res)
        holder.name.text = list[position].name
        holder.root.setOnClickListener {
            click.click(position)
        }
    }

    override fun getItemCount(): Int = list.size

    companion object {
        class MineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * root is the row's LinearLayout. The listener is set on it rather than on the icon or
             * the text, so the whole row is the tap target.
             */
            val root: LinearLayout = itemView.findViewById(R.id.itemMine_root)
            val icon: ImageView = itemView.findViewById(R.id.itemMine_iv)
            val name: TextView = itemView.findViewById(R.id.itemMine_tv)
        }
    }
}
