/*
 * Fills a classic ListView or GridView style BaseAdapter with Book names and cover images. getView
 * reuses a recycled row when one is offered and otherwise inflates inside_recommned. The row's
 * views are cached in a ViewHolder stored as the view's tag. The cover is then resized from
 * ScreenUtils.dmWidth and loaded with rounded right corners.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils

class BookShowAdapter(var context: Context, var mList: List<Book>?): BaseAdapter() {
    var phone_width: Int = 0

    init {
        phone_width = context.getResources().getDisplayMetrics().widthPixels
    }


    override fun getCount(): Int {
        return mList!!.size
    }

    override fun getItem(position: Int): Any {
        return mList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder: ViewHolder? = null
        var view: View? = null

        // With no recycled view, the code inflates a new row and looks up its child views once.
        if(convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.inside_recommned, null)
            viewHolder.img = view.findViewById<ImageView>(R.id.insideRecommend_iv_icon)
            viewHolder.name = view.findViewById<TextView>(R.id.insideRecommend_tv_name)

            // Storing the holder as the tag lets the reuse branch recover the same view references
            // without calling findViewById again.
            view.setTag(viewHolder)

        }else {
            view = convertView
            viewHolder = convertView.getTag() as ViewHolder
        }

        viewHolder.name.text = mList!![position].name

        val params = viewHolder.img.layoutParams as LinearLayout.LayoutParams
        params.width = (ScreenUtils.dmWidth * 0.21f).toInt()
        // Width is 21 percent of ScreenUtils.dmWidth, and height is 1.25 times that width; for a
        // dmWidth of 1080 the width is 226 and the height 282 after truncation.
        params.height = (params.width * 1.25f).toInt()
        QUtils.loadImage(viewHolder.img, mList!![position].pic,GlideRoundedCornersTransform(context, 7f, GlideRoundedCornersTransform.CornerType.RIGHT))

        return view!!
    }


    /**
     * Both fields are assigned only on the inflation path and are later read from the tagged
     * holder.
     */
    class ViewHolder {
        lateinit var img: ImageView
        lateinit var name: TextView
    }
}
