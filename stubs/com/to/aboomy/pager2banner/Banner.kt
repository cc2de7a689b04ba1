// Stand-in for the pager2banner library, which is not served: a banner that pages its adapter's
// items horizontally (RecyclerView + PagerSnapHelper) and shows an IndicatorView over them.
package com.to.aboomy.pager2banner

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class Banner(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private val pager = RecyclerView(context)
    private val snapHelper = PagerSnapHelper()
    private var indicator: IndicatorView? = null

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateIndicator()
        }
    }

    init {
        pager.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper.attachToRecyclerView(pager)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateIndicator()
            }
        })
        // Unlike the library's Banner, which holds a ViewPager2 and turns pages on a timer, the
        // pager here is a plain RecyclerView at child 0. Its pages move only when it is scrolled.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setIndicator(indicator: IndicatorView?): Banner {
        this.indicator?.let { removeView(it) }
        this.indicator = indicator
        if (indicator != null) {
            addView(indicator, indicator.params ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            updateIndicator()
        }
        return this
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?): Banner {
        pager.adapter?.unregisterAdapterDataObserver(observer)
        pager.adapter = adapter
        adapter?.registerAdapterDataObserver(observer)
        updateIndicator()
        return this
    }

    private fun updateIndicator() {
        val snap = snapHelper.findSnapView(pager.layoutManager)
        val position = if (snap == null) 0 else pager.getChildAdapterPosition(snap)
        indicator?.update(pager.adapter?.itemCount ?: 0, maxOf(position, 0))
    }
}
