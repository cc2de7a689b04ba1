/*
 * Builds and shows the prompt in its constructor, so creating an instance is enough. The update
 * button hands the download to a worker thread. That thread reports back twice: to the "main"
 * handler on success, and to the UI thread for the toast and the button state.
 */
package com.welsanex.book.ui.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.welsanex.book.R
import com.welsanex.book.bean.UpdateBean
import com.welsanex.book.utils.QUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The update prompt; it shows itself when built. Its update button downloads downurl to
 * QUtils.getApkPath() and then sends 1012 to the "main" handler, which installs the file. With
 * force 2 (a forced update, as MainActivity reads it) back and outside taps do not close it and
 * cancel sends 1013, which closes the app; otherwise cancel only closes the prompt.
 */
class UpdateDialog(private val activity: Activity, private val updateBean: UpdateBean, onDismiss: PopupWindow.OnDismissListener) :
    PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * Read once at construction; it decides the cancel label and action, the focus, outside
     * touches and what happens after a download.
     */
    private val forced = updateBean.force == 2

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        contentView = view
        view.findViewById<TextView>(R.id.update_tv_title).text = "发现新版本 " + updateBean.ver
        view.findViewById<TextView>(R.id.update_tv_text).text = updateBean.text
        val submit = view.findViewById<TextView>(R.id.update_tv_submit)
        val cancel = view.findViewById<TextView>(R.id.update_tv_cancel)
        submit.setOnClickListener {
            // Disabling the button before starting keeps a second tap from launching another
            // download into the same file.
            submit.isEnabled = false
            submit.text = "下载中…"
            download(submit)
        }
        if (forced) cancel.text = "退出"
        cancel.setOnClickListener {
            if (forced) QUtils.handlers["main"]?.sendEmptyMessage(1013) else dismiss()
        }
        isFocusable = !forced
        isOutsideTouchable = !forced
        setOnDismissListener(onDismiss)
        QUtils.setBackgroundAlpha(0.7f, activity)
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun download(submit: TextView) {
        Thread {
            // Every exception becomes done = false, including a null APK path hitting the !! or a
            // dropped connection, so the thread never ends with an error.
            val done = try {
                val connection = URL(updateBean.downurl).openConnection() as HttpURLConnection
                try {
                    val file = File(QUtils.getApkPath(activity)!!)
                    file.parentFile?.mkdirs()
                    file.outputStream().use { out ->
                        connection.inputStream.use { it.copyTo(out) }
                    }
                } finally {
                    // Runs even when the copy throws, before the outer catch turns that into a
                    // failure.
                    connection.disconnect()
                }
                true
            } catch (e: Exception) {
                false
            }
            if (done) QUtils.handlers["main"]?.sendEmptyMessage(1012)
            activity.runOnUiThread {
                if (!done) Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
                // After a successful download, a forced prompt stays open and gets its button
                // back, the same as after a failure in either mode.
                if (done && !forced) {
                    dismiss()
                } else {
                    submit.isEnabled = true
                    submit.text = "立即更新"
                }
            }
        }.start()
    }
}
