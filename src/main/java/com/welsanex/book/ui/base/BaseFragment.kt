/*
 * Gives fragments a shared lifecycle. The activity is captured on attach, and the layout from
 * getLayout() is inflated when the view is created. initView and then initData run on that new
 * view. A main-looper handler forwards messages to dealMessage and is published in QUtils.handlers
 * under the addHandler() key from onCreate until onDestroy. MyClick routes view clicks, with a
 * fixed position, into click.
 */
package com.welsanex.book.ui.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welsanex.book.utils.QUtils

/**
 * Base of every tab and page. It inflates getLayout() into rootView, then runs initView(rootView)
 * and initData() once the view exists. The handler is registered in QUtils.handlers under
 * addHandler() while the fragment lives; messages sent to it arrive in dealMessage.
 */
abstract class BaseFragment : Fragment() {

    @JvmField
    var rootView: View? = null

    @JvmField
    var mActivity: FragmentActivity? = null

    /**
     * The handler is bound to the main looper, so dealMessage runs on the UI thread no matter
     * which thread sent the message.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            dealMessage(msg)
        }
    }

    fun getRootView(): View? = rootView

    fun getMActivity(): FragmentActivity? = mActivity

    abstract fun getLayout(): Int

    open fun initView(rootView: View) {
    }

    open fun initData() {
    }

    open fun addHandler(): String? = null

    open fun dealMessage(msg: Message) {
    }

    open fun click(v: View?, position: Int) {
    }

    inner class MyClick(private val position: Int = 0) : View.OnClickListener {
        override fun onClick(v: View?) {
            click(v, position)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens in onCreate, before any view exists. A message can therefore reach
        // dealMessage while rootView is still null.
        val key = addHandler()
        if (key != null) {
            QUtils.handlers[key] = handler
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayout(), container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initData()
    }

    override fun onDestroy() {
        val key = addHandler()
        // The entry is removed only if it still points to this handler. A newer instance
        // registered under the same key keeps its entry.
        if (key != null && QUtils.handlers[key] === handler) {
            QUtils.handlers.remove(key)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
