/*
 * Shows recommended books as grid cells, each with a name and a cover rounded on the right with
 * radius 4. A tap reports the section index given at construction, the cell position and TYPE_GRID
 * to the OnRecyclerViewIndexTypeClick. The list is fixed at construction, and a null list gives no
 * cells.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.ui.adapter.InsideRecommendAdapter.Companion.InsideRecommendViewHolder
import com.welsanex.book.utils.QUtils

class InsideRecommendAdapter(private var context: Context,private var list:List<Book>?,private var type: Int,private var index: Int,private var onRecyclerViewIndexTypeClick: OnRecyclerViewIndexTypeClick) : RecyclerView.Adapter<InsideRecommendViewHolder>() {
    companion object {
        /**
         * TYPE_FIRST and TYPE_SECOND are constants callers can pass as the type constructor
         * argument.
         */
        const val TYPE_FIRST=1
        const val TYPE_SECOND=2
        class InsideRecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.insideRecommend_tv_name)
            val ivIcon: ImageView = itemView.findViewById(R.id.insideRecommend_iv_icon)
            val root: LinearLayout = itemView.findViewById(R.id.insideRecommend_root)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsideRecommendViewHolder {
        // The view is inflated with a null parent, so the root element's layout attributes are not
        // turned into layout params. The RecyclerView's LayoutManager gives the view default
        // params instead.
        return InsideRecommendViewHolder(LayoutInflater.from(context).inflate(R.layout.inside_recommned, null))
    }

    override fun onBindViewHolder(holder: InsideRecommendViewHolder, position: Int) {
        // The list!! is reached only when getItemCount is above 0, which needs a non-null list.
        holder.tvName.setText(list!![position].name)
        QUtils.loadImage(holder.ivIcon,list!![position].pic,GlideRoundedCornersTransform(context,4f,GlideRoundedCornersTransform.CornerType.RIGHT))
        holder.root.setOnClickListener( object :View.OnClickListener{
            override fun onClick(view: View) {
                // The position sent is the one captured at bind time.
                onRecyclerViewIndexTypeClick.click(index,position,OnRecyclerViewIndexTypeClick.TYPE_GRID)
            }
        } )
    }

    override fun getItemCount(): Int {
        return list?.size?:0
    }
}
