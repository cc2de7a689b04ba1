/*
 * Handles the add-to-shelf dialog. Choice 0 closes the reading screen with result 2005. Any other
 * choice sends a shelf-add request for the current book, and AddToShelfCallback handles the reply.
 */
package com.welsanex.book.read

import com.welsanex.book.net.RClient
import com.welsanex.book.ui.view.GetDialog

class AddToShelfClick(val activity: BookReadActivity) : GetDialog.OnClick {
    override fun click(position: Int) {
        if (position == 0) {
            activity.setResult(2005)
            activity.finish()
        } else {
            val maps = HashMap<String, Any>()
            maps["type"] = "book"
            maps["id"] = activity.readBook.bookId
            maps["zid"] = 0
            RClient.getImpl(activity.mActivity, true)
                .shelfAdd(maps, AddToShelfCallback(this))
        }
    }
}
