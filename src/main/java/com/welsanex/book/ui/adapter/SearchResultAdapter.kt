/*
 * Displays book search results as rows showing a cover image, name, author, score and summary
 * text, and forwards row taps to the click listener as an index. Data arrives through the
 * constructor or through setList, which swaps in the whole list and redraws every row. A null list
 * gives zero rows. Each view holder looks up its child views once, so a bind only fills them in.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

class SearchResultAdapter(context: Context,list: List<Book>?,click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<SearchResultAdapter.Companion.SearchResultViewHolder>() {

    private var context = context

    private var click = click

    private var list: List<Book>? = null

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        return SearchResultViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result,parent,false))
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        // A new transform object is created on every bind and passed to QUtils.loadImage along
        // with the book's pic value.
        QUtils.loadImage(holder.ivIcon,list!![position].pic, GlideRoundedCornersTransform(context, 4.0f, GlideRoundedCornersTransform.CornerType.RIGHT))

        holder.tvName.text = list!![position].name
        holder.tvAuthor.text = list!![position].author
        // The score string gets a trailing unit character, so a score of "8.5" shows as "8.5分".
        holder.tvScore.text = list!![position].score + "分"
        holder.tvText.text = list!![position].text

        holder.root.setOnClickListener {
            // The index passed to the listener is the one captured when this row was bound.
            click.click(position)
        }
    }

    override fun getItemCount(): Int = if(list != null) list!!.size else 0

    fun setList(list: List<Book>){
        this.list = list
        notifyDataSetChanged()
    }

    companion object{
        class SearchResultViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            val ivIcon: ImageView = itemView.findViewById(R.id.itemResult_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.itemResult_tv_name)
            val tvAuthor: TextView = itemView.findViewById(R.id.itemResult_tv_author)
            val tvText: TextView = itemView.findViewById(R.id.itemResult_tv_text)
            val tvScore: TextView = itemView.findViewById(R.id.itemResult_tv_score)
            val root: ConstraintLayout = itemView.findViewById(R.id.itemResult_root)
        }
    }

}
