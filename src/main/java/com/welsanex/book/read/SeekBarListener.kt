package com.welsanex.book.read

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.welsanex.book.R

class SeekBarListener(val activity: BookReadActivity) : SeekBar.OnSeekBarChangeListener {
    // Posts the hides, so a new grab can cancel the one still pending.
    private val handler = Handler()

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is used as a chapter index, so the seek bar max must not exceed
        // mChapterLis.size - 1.
        val nameView = activity.findViewById<TextView>(R.id.change_name)
        nameView.text = activity.mChapterLis[progress].name
        val indexView = activity.findViewById<TextView>(R.id.chapter_index)
        // With 120 chapters, the last position shows "119 / 119".
        indexView.text = "${progress} / ${activity.mChapterLis.size - 1}"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val layout = activity.findViewById<LinearLayout>(R.id.chapter_change_layout)
        handler.removeCallbacksAndMessages(null)
        layout.visibility = View.VISIBLE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Each release posts a hide; grabbing the bar again before it runs cancels it.
        handler.postDelayed(
            ChapterChangeHideTask(this),
            1000
        )
        // This is called once per release, not on every progress step.
        activity.isChapterState(seekBar!!.progress)
    }
}
