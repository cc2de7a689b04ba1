/*
 * Binds one tile per sign-in entry, each showing its coin amount. Tiles at positions below
 * signedCount show the signed label on the theme color. The remaining tiles show their day number
 * on a light background.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.User
import com.welsanex.book.utils.QUtils

/**
 * One tile per sign-in day with its coins; the first signedCount tiles are shown as signed.
 */
class SignWelfareAdapter(var context: Context, var list: List<User.SingIn>, var signedCount: Int) :
    RecyclerView.Adapter<SignWelfareAdapter.SignViewHolder>() {

    inner class SignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDay: TextView = itemView.findViewById(R.id.itemSign_tv_day)
        var tvCion: TextView = itemView.findViewById(R.id.itemSign_tv_cion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignViewHolder {
        return SignViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sign_welfare, parent, false))
    }

    /**
     * Example: with signedCount 3, positions 0 to 2 read 已签到 and position 3 shows 第N天 from its own
     * day field. A signedCount of list.size or more marks every tile as signed.
     */
    override fun onBindViewHolder(holder: SignViewHolder, position: Int) {
        val signed = position < signedCount
        holder.tvDay.text = if (signed) "已签到" else "第${list[position].day}天"
        holder.tvCion.text = "+${list[position].cion}"
        holder.itemView.background = QUtils.getGradientDrawable(context, 8, if (signed) R.color.theme_color else R.color.color_f4)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
