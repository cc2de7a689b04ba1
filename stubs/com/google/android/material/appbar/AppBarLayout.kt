// Stand-in for Material's AppBarLayout, which is not on the class path (see the comment below).
package com.google.android.material.appbar

import android.content.Context
import android.widget.LinearLayout

/**
 * Stand-in for Material's AppBarLayout. SmartRefreshLayout's DesignUtil references it
 * (optional dependency, guarded by try/catch on Android). HotSpot's verifier, unlike ART, loads
 * AppBarLayout$OnOffsetChangedListener when linking DesignUtil and fails with NoClassDefFoundError.
 * Only the two names the verifier needs are provided.
 */
open class AppBarLayout(context: Context) : LinearLayout(context) {
    interface OnOffsetChangedListener {
        fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int)
    }

    open fun addOnOffsetChangedListener(listener: OnOffsetChangedListener) {}
}
