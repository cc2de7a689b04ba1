package com.welsanex.book.ui.base

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenUtils

/**
 * Base of every screen. The content draws under a transparent status bar; the view that
 * getStateView() returns is sized to the status bar's height. A screen whose addHandler() names a key
 * gets its handler registered in QUtils.handlers under that key while it lives; messages sent to it
 * arrive in dealMessage.
 */
abstract class BaseActivity : FragmentActivity() {

    @JvmField
    val mActivity: FragmentActivity = this

    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            dealMessage(msg)
        }
    }

    fun getMActivity(): FragmentActivity = mActivity

    abstract fun click(v: View?, position: Int)

    abstract fun getStateView(): View?

    open fun addHandler(): String? = null

    open fun dealMessage(msg: Message) {
    }

    inner class MyClick(private val position: Int = 0) : View.OnClickListener {
        override fun onClick(v: View?) {
            click(v, position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val key = addHandler()
        if (key != null) {
            QUtils.handlers[key] = handler
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val stateView = getStateView()
        if (stateView?.layoutParams != null) {
            stateView.layoutParams.height = ScreenUtils.stateHeight
            stateView.requestLayout()
        }
    }

    override fun onDestroy() {
        val key = addHandler()
        if (key != null && QUtils.handlers[key] === handler) {
            QUtils.handlers.remove(key)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
