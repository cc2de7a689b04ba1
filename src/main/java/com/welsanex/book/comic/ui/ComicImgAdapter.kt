/*
 * RecyclerView adapter that shows one comic image per string in mData. When showAd is true, some
 * rows become a full-height prompt with video and vip buttons. Clicks reach onClick as code 0 for
 * the image, 1 for video and 2 for vip. setList copies the first list it receives and appends any
 * later ones, refreshing every row each time; cloneList drops the list, so the next setList starts
 * over.
 */
package com.welsanex.book.comic.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils
import com.welsanex.book.utils.SqlDataUtils

class ComicImgAdapter(var mContext: Activity, var mData: MutableList<String>?, var onClick: OnRecyclerViewClickListener) : RecyclerView.Adapter<ComicImgAdapter.Companion.IconViewHolder>() {

    var phoneWidth: Int = 0
    var showAd = false //是否显示广告布局

    init {
        // Read once at construction, so later changes to ScreenUtils.dmWidth do not reach this
        // adapter.
        this.phoneWidth = ScreenUtils.dmWidth
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        Logger.i("comicAdapter","创建视图")
        // Inflated without a parent, so the layout_ attributes on the item's root are not applied.
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_comic_img, null)
        return IconViewHolder(view)
    }


    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {

        // Posted so the sizing runs on the view's message queue after binding returns, rather than
        // inside onBindViewHolder.
        holder.ivIcon.post {
            try {
                val fileBitmap = SqlDataUtils.getImg(mData!![position])
                // When a bitmap is found, the view takes its exact pixel size before loading.
                // Otherwise, or after any exception, the load is given phoneWidth instead.
                if (fileBitmap != null) {
                    val params = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
                    params.width = fileBitmap.width
                    params.height = fileBitmap.height
                    QUtils.loadComicImage(holder.ivIcon, mData!![position])
                } else {
                    QUtils.loadComicImage(holder.ivIcon, mData!![position], phoneWidth)
                }
            } catch (e: Exception) {
                Logger.i("ComicImage","读取图片失败...")
                QUtils.loadComicImage(holder.ivIcon, mData!![position], phoneWidth)
            }
        }

        // Ad rows land at positions 40, 60, 80 and so on, because 20 fails the strict > 20 test
        // and 21–39 fail the modulo check.
        if (showAd && position > 20 && position % 20 == 0) {
            val readLast = QUtils.initBean!!.adsList!!.readLast!!
            if (readLast.appid != "") {
                holder.adLayout.visibility = View.VISIBLE
                holder.tvHint.visibility = View.VISIBLE
                val layoutParams = holder.adLayout.layoutParams
                // The ad layout gets one full screen height, and its top padding is a quarter of
                // that height, so its content starts a quarter of the way down.
                layoutParams.height = ScreenUtils.getHeight(mContext)
                holder.adLayout.layoutParams = layoutParams
                holder.adLayout.setPadding(0, ScreenUtils.getHeight(mContext) / 4, 0, 0)
                holder.cLayout.visibility = View.VISIBLE
                holder.btVideo.setOnClickListener { onClick.click(1) }
                holder.btVip.setOnClickListener { onClick.click(2) }
            }
        } else {
            // Non-ad rows hide every ad view explicitly, because a recycled holder may still show
            // them from an earlier ad position.
            holder.adLayout.visibility = View.GONE
            holder.tvHint.visibility = View.GONE
            holder.cLayout.visibility = View.GONE
        }

        holder.ivIcon.setOnClickListener { onClick.click(0) }
        holder.itemView.tag = position
    }

    companion object {
        class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var ivIcon: ImageView = itemView.findViewById(R.id.item_img)
            var adLayout: ConstraintLayout = itemView.findViewById(R.id.ad_layout)
            var ivAd: RelativeLayout = itemView.findViewById(R.id.iv_ad)
            var tvHint: TextView = itemView.findViewById(R.id.hint_text)
            var btVideo: TextView = itemView.findViewById(R.id.bt_video)

            var btVip: TextView = itemView.findViewById(R.id.bt_vip)

            var cLayout: LinearLayout = itemView.findViewById(R.id.click_layout)
        }
    }

    override fun getItemCount(): Int {
        return if (mData == null) 0 else mData!!.size
    }

    /**
     * The first call adopts a copy of the caller's list; later calls append to it.
     */
    fun setList(list: List<String>) {
        if (mData == null) {
            mData = list.toMutableList()
        } else {
            mData!!.addAll(list)
        }
        // This is a full refresh rather than a range insert, so all visible rows bind again.
        notifyDataSetChanged()
    }
    fun cloneList(){
        // Without a notify call here, the adapter reports 0 items only once something refreshes
        // it, and the next setList copies a new list.
        mData=null
    }
}
