/*
 * SeekBarListener posts this one second after the chapter bar is released; it hides the chapter
 * preview panel and the reading settings.
 */
package com.welsanex.book.read

import android.view.View
import android.widget.LinearLayout
import com.welsanex.book.R

class ChapterChangeHideTask(val owner: SeekBarListener) : Runnable {

    override fun run() {
        val layout = owner.activity.findViewById<LinearLayout>(R.id.chapter_change_layout)
        layout.visibility = View.GONE
        owner.activity.hideReadSetting()
    }
}
