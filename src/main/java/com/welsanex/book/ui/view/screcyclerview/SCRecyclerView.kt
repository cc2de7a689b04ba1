/*
 * Touch tracking in dispatchTouchEvent drives the pull gesture, and scroll-state changes drive
 * load-more. The refreshing and loadingMore flags stay set until the caller clears them. Header
 * views live in a list shared with the inner HeaderAdapter, which setAdapter puts around the
 * caller's adapter once any header exists. The grid span lookup reads the same list. Headers can
 * be added before or after the adapter is set, and both paths end with the wrapper in place.
 */
package com.welsanex.book.ui.view.screcyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with pull-to-refresh and load-more.
 * Dragging down while the list is at its top (and the view follows the finger a little) calls
 * onRefresh on release; an idle scroll that shows the last item calls onLoadMore. Each stays
 * blocked until refreshComplete / loadMoreComplete. Header views sit above the adapter's items,
 * which keep their own positions.
 */
class SCRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    interface LoadingListener {
        fun onRefresh()
        fun onLoadMore()
    }

    // Both the property and the setter form are called, so the property setters get other JVM names.
    @set:JvmName("changeLoadingListener")
    var loadingListener: LoadingListener? = null
    @set:JvmName("changePullRefreshEnabled")
    var isPullRefreshEnabled = true
    @set:JvmName("changeLoadingMoreEnabled")
    var isLoadingMoreEnabled = true

    private var refreshing = false
    private var loadingMore = false
    /**
     * Raw screen Y that the current pull is measured from; -1 means no gesture is being tracked.
     */
    private var downY = -1f
    private var pulling = false
    private val headers = ArrayList<View>()
    /**
     * 60 dp in px, e.g. 180 px at density 3; it is both the trigger distance and the cap on how
     * far the list slides.
     */
    private val pullDistance = 60 * resources.displayMetrics.density

    fun setLoadingListener(listener: LoadingListener?) {
        loadingListener = listener
    }

    fun setPullRefreshEnabled(enabled: Boolean) {
        isPullRefreshEnabled = enabled
    }

    fun setLoadingMoreEnabled(enabled: Boolean) {
        isLoadingMoreEnabled = enabled
    }

    fun refreshComplete() {
        refreshing = false
    }

    fun loadMoreComplete() {
        loadingMore = false
    }

    /**
     * With no adapter yet, the view only waits in the list. With a plain adapter, calling
     * setAdapter again wraps it, since headers is now non-empty.
     */
    fun addHeaderView(view: View) {
        headers.add(view)
        val current = adapter
        if (current is HeaderAdapter) current.notifyDataSetChanged() else if (current != null) setAdapter(current)
    }

    /**
     * Once the adapter is wrapped, getAdapter returns the HeaderAdapter, not the adapter passed
     * in.
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        @Suppress("UNCHECKED_CAST")
        super.setAdapter(if (adapter != null && headers.isNotEmpty()) HeaderAdapter(adapter as Adapter<ViewHolder>) else adapter)
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        if (layout is GridLayoutManager) {
            // Header rows take the whole width of a grid.
            layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Checks the current adapter on each call, so before any header is added every
                // position takes one span.
                override fun getSpanSize(position: Int): Int =
                    if (adapter is HeaderAdapter && position < headers.size) layout.spanCount else 1
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isPullRefreshEnabled && !refreshing && loadingListener != null) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    pulling = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (downY < 0 || canScrollVertically(-1)) {
                        // Not at the top yet: the pull is measured from where the top is reached.
                        downY = ev.rawY
                        pulling = false
                        translationY = 0f
                    } else {
                        val dy = ev.rawY - downY
                        pulling = dy > pullDistance
                        // The list moves a third of the finger's travel: at density 3, a 300 px
                        // drag passes the 180 px trigger but slides the view only 100 px.
                        translationY = if (dy > 0) minOf(dy / 3, pullDistance) else 0f
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    translationY = 0f
                    // A cancelled gesture resets the view but never refreshes; only a release past
                    // the trigger does.
                    val fire = pulling && ev.actionMasked == MotionEvent.ACTION_UP
                    pulling = false
                    downY = -1f
                    if (fire) {
                        refreshing = true
                        loadingListener?.onRefresh()
                    }
                }
            }
        }
        // The event always reaches RecyclerView afterwards, so scrolling keeps working alongside
        // the pull tracking.
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE || !isLoadingMoreEnabled || loadingMore || refreshing) return
        val manager = layoutManager as? LinearLayoutManager ?: return
        val listener = loadingListener ?: return
        val last = manager.findLastVisibleItemPosition()
        // itemCount includes the headers, so with 2 headers and 18 items, load-more starts when
        // position 19 shows. An empty list gives -1 and never triggers. GridLayoutManager passes
        // the cast too, as it extends LinearLayoutManager.
        if (last >= 0 && last >= manager.itemCount - 1) {
            loadingMore = true
            listener.onLoadMore()
        }
    }

    /**
     * Shows the header views first, then the wrapped adapter's items at their own positions.
     */
    private inner class HeaderAdapter(val inner: Adapter<ViewHolder>) : Adapter<ViewHolder>() {

        init {
            // Every inner change becomes a full refresh, since inner positions would have to be
            // shifted by headers.size before this adapter could report them.
            inner.registerAdapterDataObserver(object : AdapterDataObserver() {
                override fun onChanged() = notifyDataSetChanged()
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
            })
        }

        override fun getItemCount(): Int = headers.size + inner.itemCount

        /**
         * Each header gets its own type, HEADER_TYPE + index. Inner view types must stay out of
         * that range, or an inner item would be built as a header.
         */
        override fun getItemViewType(position: Int): Int =
            if (position < headers.size) HEADER_TYPE + position else inner.getItemViewType(position - headers.size)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if (viewType >= HEADER_TYPE && viewType < HEADER_TYPE + headers.size) {
                val view = headers[viewType - HEADER_TYPE]
                // RecyclerView needs its own LayoutParams on item views, so any other params are
                // replaced with full width and wrapped height.
                if (view.layoutParams !is LayoutParams) {
                    view.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                return object : ViewHolder(view) {}
            }
            return inner.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Headers are built once and never bound; with 2 headers, position 5 binds inner item
            // 3.
            if (position >= headers.size) inner.onBindViewHolder(holder, position - headers.size)
        }
    }

    companion object {
        private const val HEADER_TYPE = 10000000
    }
}
