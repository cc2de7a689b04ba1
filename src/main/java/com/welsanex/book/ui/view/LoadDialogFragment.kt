/*
 * Builds its content in code: a centered vertical column holding a ProgressBar and a 加载中... label
 * on a white background. When it starts, it stretches the dialog window to fill the screen.
 */
package com.welsanex.book.ui.view

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * A full-screen loading view shown while a page fetches its first data.
 */
class LoadDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.WHITE)
        layout.addView(ProgressBar(requireContext()))
        val text = TextView(requireContext())
        text.text = "加载中..."
        text.setTextColor(Color.parseColor("#666666"))
        layout.addView(text)
        layout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        return layout
    }

    override fun onStart() {
        super.onStart()
        // The window size is set in onStart, once the dialog window exists. The view's
        // MATCH_PARENT params alone leave the window at the dialog's default size.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
