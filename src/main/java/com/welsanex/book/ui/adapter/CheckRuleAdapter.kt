/*
 * Binds each string of the given list to the text view of an item_check_rule row, in list order;
 * the list is held by reference, so later changes appear once the owner notifies.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R

/**
 * The rule lines of GetDialog.checkRule, one text row each.
 */
class CheckRuleAdapter(private val context: Context, private val list: MutableList<String>) :
    RecyclerView.Adapter<CheckRuleAdapter.RuleViewHolder>() {

    class RuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.itemRule_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        return RuleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_check_rule, parent, false))
    }

    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        // Row i shows list[i] as it is, with no formatting.
        holder.text.text = list[position]
    }

    override fun getItemCount(): Int = list.size
}
