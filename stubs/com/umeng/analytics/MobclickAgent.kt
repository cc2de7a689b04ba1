// Stand-in for the Umeng analytics SDK (not served by any registry): page statistics are not
// collected; only the members the app calls.
package com.umeng.analytics

object MobclickAgent {

    enum class PageMode {
        AUTO
    }

    fun setPageCollectionMode(mode: PageMode) {
    }
}
