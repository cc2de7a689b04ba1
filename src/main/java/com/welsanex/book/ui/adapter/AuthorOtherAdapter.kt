/*
 * Shows a list of Book entries as RecyclerView rows from the include_high_head layout. Each row
 * has a cover, a score, a name and a text line. onCreateViewHolder inflates a row and caches its
 * views. onBindViewHolder sizes and loads the cover, paints the row background and reports taps by
 * position to the listener. setList swaps the backing list and redraws every row.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils

class AuthorOtherAdapter(private var context: Context, private var list: MutableList<Book>?, private var onRecyclerViewClickListener: OnRecyclerViewClickListener)
    : RecyclerView.Adapter<AuthorOtherAdapter.Companion.AuthorOtherViewHolder>() {
    companion object {
        /**
         * Finds each child view once per inflated row, so later binds reuse these references
         * instead of searching the view tree again.
         */
        class AuthorOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.itemCityScore_iv_icon)
            val tvScore: TextView = itemView.findViewById(R.id.itemCityScore_tv_score)
            val tvBookName: TextView = itemView.findViewById(R.id.itemCityScore_tv_bookName)
            val tvText: TextView = itemView.findViewById(R.id.itemCityScore_tv_text)
            val layout: View = itemView.findViewById(R.id.itemCityScore_layout_top)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorOtherViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.include_high_head, parent, false)
        return AuthorOtherViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: AuthorOtherViewHolder, position: Int) {
        // The list is used here as non-null; getItemCount reports zero rows when it is null.
        val book = list!![position]
        val params = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        params.width = (ScreenUtils.dmWidth * 0.3f).toInt()
        // The cover width follows ScreenUtils.dmWidth, and its height is 1.25 times that width;
        // for a dmWidth of 1080 this gives 324 by 405.
        params.height = (params.width * 1.25f).toInt()
        QUtils.loadImage(holder.ivIcon, book.pic, GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.RIGHT))
        QUtils.setScoreSize(holder.tvScore, book.score)
        val drawable = GradientDrawable()
        drawable.setColor(ResourcesCompat.getColor(context.resources,R.color.color_f4,null))
        val radius = QUtils.dip2px(context, 10f).toFloat()
        // GradientDrawable reads four x/y radius pairs in top-left, top-right, bottom-right,
        // bottom-left order, so only the top-left corner stays square.
        drawable.cornerRadii = floatArrayOf(0f, 0f, radius, radius, radius, radius, 0f, 0f)
        holder.layout.background = drawable
        holder.tvBookName.text = book.name
        holder.tvText.text = book.text
        //点击事件
        holder.layout.setOnClickListener {
            onRecyclerViewClickListener.click(position)
        }
    }

    /**
     * A null list yields zero rows rather than failing.
     */
    override fun getItemCount() = if (list == null) 0 else list!!.size

    fun setList(list: MutableList<Book>?) {
        this.list = list
        notifyDataSetChanged()
    }
}
