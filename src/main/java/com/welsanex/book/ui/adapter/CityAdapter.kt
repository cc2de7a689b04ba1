/*
 * Shows a list of BookType groups as a vertical feed, where each row's layout depends only on its
 * position. Rows 0 and 2 show a three-column grid, row 1 shows one highlighted book over a
 * four-column grid of the rest, and later rows show a vertical list. Each row builds its own
 * nested adapter from that group's books. Taps are passed to the shared
 * OnRecyclerViewIndexTypeClick as the row position, a book index and a click type.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.BookType
import com.welsanex.book.inf.OnRecyclerViewIndexTypeClick
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.other.GridThreeDecoration
import com.welsanex.book.ui.view.MyGridView
import com.welsanex.book.utils.QUtils

/**
 * The context is dereferenced with !! while binding, so it must be non-null by the time any row is
 * bound. hotType only changes recommend rows.
 */
class CityAdapter(private val context: Context?, private var list: MutableList<BookType>?, private var onRecyclerViewIndexTypeClick: OnRecyclerViewIndexTypeClick, private var hotType :Int = 0) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types come from the row position in getItemViewType, not from anything in the BookType
     * data.
     */
    companion object{
        const val TYPE_RECOMMEND = 0
        const val TYPE_HIGH_SCORE = 1
        const val TYPE_OTHER = 2

        class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName = itemView.findViewById(R.id.item_tv_name) as TextView
            val rv = itemView.findViewById(R.id.itemCityRecommend_rv) as RecyclerView
            val more = itemView.findViewById(R.id.itemCityRecommend_tv_more) as TextView
        }
        class HighScoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName =  itemView.findViewById(R.id.itemCityScore_tv_name) as TextView
            val view =  itemView.findViewById(R.id.itemCityRecommend_include) as View
            val tvBookName =  itemView.findViewById(R.id.itemCityScore_tv_bookName) as TextView
            val tvScore =  itemView.findViewById(R.id.itemCityScore_tv_score) as TextView
            val tvText =  itemView.findViewById(R.id.itemCityScore_tv_text) as TextView
            val ivIcon =  itemView.findViewById(R.id.itemCityScore_iv_icon) as ImageView
            val rv =  itemView.findViewById(R.id.itemCityScore_rv) as RecyclerView
            val gr =  itemView.findViewById(R.id.gr_layout) as MyGridView
            val layout =  itemView.findViewById(R.id.itemCityScore_layout_top) as View
            val more =  itemView.findViewById(R.id.itemCityRecommend_tv_more) as TextView
        }
        /**
         * This holder inflates the same item_city_recommend layout as RecommendViewHolder, so that
         * layout must also contain item_gr or the cast throws.
         */
        class OtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName = itemView.findViewById(R.id.item_tv_name) as TextView
            val rv = itemView.findViewById(R.id.itemCityRecommend_rv) as RecyclerView
            val more = itemView.findViewById(R.id.itemCityRecommend_tv_more) as TextView
            val gr = itemView.findViewById(R.id.item_gr) as MyGridView
        }
    }
    /**
     * Shared by every recommend row so that one decoration instance is reused rather than
     * allocated on each bind.
     */
    private  var  recommendItemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Only dealRecommend reads this flag. setMoreState does not notify, so a change shows on the
     * next bind.
     */
    private var isMore = true
    fun setMoreState(isMore: Boolean){
        this.isMore = isMore
    }

    /**
     * Any viewType other than the first two falls through to OtherViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            TYPE_RECOMMEND ->{
                val inflate = LayoutInflater.from(context).inflate(R.layout.item_city_recommend, parent, false)
                RecommendViewHolder(inflate)
            }
            TYPE_HIGH_SCORE ->{
                val inflate = LayoutInflater.from(context).inflate(R.layout.item_city_high, parent, false)
                HighScoreViewHolder(inflate)
            }
            else ->{
                val inflate = LayoutInflater.from(context).inflate(R.layout.item_city_recommend, parent, false)
                OtherViewHolder(inflate)
            }
        }
    }

    /**
     * The holder class, not the position, picks the bind method. Anything that is not one of the
     * first two holders is cast to OtherViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is RecommendViewHolder ->{
                dealRecommend(holder, position)
            }
            is HighScoreViewHolder ->{
                dealHighScore(holder, position)
            }else ->{
                dealOther(holder as OtherViewHolder, position)
            }
        }
    }

    /**
     * Binds a vertical list of the group's books. The books are copied with toMutableList, and a
     * null books field gives the inner adapter a null list.
     */
    private fun dealOther(holder: OtherViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        holder.more.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                // The "more" link reports index 0 with TYPE_MORE for this row.
                onRecyclerViewIndexTypeClick.click(position, 0, OnRecyclerViewIndexTypeClick.TYPE_MORE)
            }
        })
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        holder.rv.layoutManager = layoutManager
        holder.rv.adapter = InsideOtherAdapter(context!!, list!![position].books?.toMutableList(), position, onRecyclerViewIndexTypeClick)
    }

    /**
     * The group must have at least one book, because books!![0] is read unconditionally. With 5
     * books, book 0 fills the top card and books 1 to 4 fill the grid.
     */
    private fun dealHighScore(holder: HighScoreViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        // The first book is shown as the highlighted entry, the rest go into the grid
        val book = list!![position].books!![0]
        QUtils.loadImage(holder.ivIcon, book.pic, GlideRoundedCornersTransform(context!!, 4f, GlideRoundedCornersTransform.CornerType.RIGHT))
        QUtils.setScoreSize(holder.tvScore, book.score)
        val drawable = GradientDrawable()
        drawable.setColor(ResourcesCompat.getColor(context.resources, R.color.color_f4, null))
        val dp10 = QUtils.dip2px(context, 10f).toFloat()
        // The radii come in pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the right side is rounded (10dp), which matches the RIGHT-corner transform on the
        // cover.
        drawable.cornerRadii = floatArrayOf(0f, 0f, dp10, dp10, dp10, dp10, 0f, 0f)
        holder.layout.background = drawable
        holder.tvBookName.text = book.name
        holder.tvText.text = book.text
        holder.view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // A tap on the highlighted card reports book index 0 with type 0.
                onRecyclerViewIndexTypeClick.click(position, 0, 0)
            }
        })
        holder.gr.numColumns = 4
        // subList is a view over the group's book list starting after the highlighted book, so it
        // is empty when there is only one book.
        holder.gr.adapter = BookShowAdapter(context, list!![position].books!!.subList(1, list!![position].books!!.size))
        holder.gr.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                // The +1 maps the grid index back to the full book list, because the grid skips
                // book 0. For example, grid index 2 reports book 3.
                onRecyclerViewIndexTypeClick.click(position, index + 1, 3)
            }
        }
        holder.more.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                onRecyclerViewIndexTypeClick.click(position, 0, OnRecyclerViewIndexTypeClick.TYPE_MORE)
            }
        })
    }

    private fun dealRecommend(holder: RecommendViewHolder, position: Int) {
        // When hotType is 1, the title is hidden and the grid's margins are zeroed by editing its
        // existing layout params in place.
        if (hotType == 1) {
            holder.tvName.visibility = View.GONE
            val layoutParams = holder.rv.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0,0,0,0)
        }else {
            holder.tvName.text = list!![position].name

        }
        // This only ever hides the link. A recycled holder keeps whatever visibility it already
        // had.
        if (!isMore){
            holder.more.visibility = View.GONE
        }
        val gridLayoutManager = GridLayoutManager(context, 3)
        holder.rv.layoutManager = gridLayoutManager
        // The decoration is created once per adapter and attached to each row's grid that has none
        // yet, so rebinding never stacks extra spacing.
        if (recommendItemDecoration == null) {
            recommendItemDecoration = GridThreeDecoration(QUtils.dip2px(context!!,5f), QUtils.dip2px(context, 5f), false)
        }
        // A recycled holder already has the decoration, so this check stops the spacing from being
        // added again.
        if (holder.rv.itemDecorationCount == 0) holder.rv.addItemDecoration(recommendItemDecoration!!)
        holder.more.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                onRecyclerViewIndexTypeClick.click(position, 0, OnRecyclerViewIndexTypeClick.TYPE_MORE)
            }
        })
        // Unlike dealOther, the books list is passed as-is, not copied.
        holder.rv.adapter = InsideRecommendAdapter(context!!, list!![position].books,InsideRecommendAdapter.TYPE_FIRST, position, onRecyclerViewIndexTypeClick)
    }

    /**
     * For example, 5 groups get the types 0, 1, 0, 2, 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0, 2 -> {
                TYPE_RECOMMEND
            }
            1 -> {
                TYPE_HIGH_SCORE
            }
            else -> {
                TYPE_OTHER
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list means an empty feed, not a crash.
        return if (list == null) 0 else list!!.size
    }

    /**
     * The adapter keeps the caller's list object, so later changes to it show up on the next bind.
     */
    fun setList(list: MutableList<BookType>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * This empties the list object held by the adapter, which may be the caller's own list. No
     * notification is sent, so the caller has to trigger a refresh.
     */
    fun clearData() {
        list?.clear()
    }
}
