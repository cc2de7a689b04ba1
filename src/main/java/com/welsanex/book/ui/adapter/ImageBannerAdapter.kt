/*
 * Shows one image per Book in a RecyclerView, loading each Book's picBanner with QUtils and a
 * GlideRoundedCornersTransform of radius 4 on every corner. The adapter does not act on taps
 * itself. It passes the row position to the OnRecyclerViewClickListener it was given. setList
 * replaces the whole list and redraws every row, and a null list shows no rows.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.ui.adapter.ImageBannerAdapter.Companion.BannerViewHolder
import com.welsanex.book.utils.QUtils

class ImageBannerAdapter(private var context: Context, private var list: List<Book>?, private var click: OnRecyclerViewClickListener) : RecyclerView.Adapter<BannerViewHolder>() {
    companion object{
        class BannerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            var iv: ImageView=itemView.findViewById(R.id.itemBanner_iv)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        return BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.banner_layout, parent, false))
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // The list!! only holds because getItemCount returns 0 for a null list, so binding happens
        // only while a list is set.
        QUtils.loadImage(holder.iv, list!![position].picBanner, GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL), null)
        holder.iv.setOnClickListener( object :View.OnClickListener{
            override fun onClick(view: View) {
                // Sends the position captured at bind time. setList calls notifyDataSetChanged,
                // which rebinds rows so their listeners get fresh positions.
                click.click(position)
            }
        } )
    }

    override fun getItemCount(): Int {
        return list?.size?:0
    }


    fun setList(list: List<Book>?) {
        this.list = list
        notifyDataSetChanged()
    }
}
