/*
 * Shows short toasts, and does nothing when the context or the message is null.
 */
package com.welsanex.book.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {

    fun showMessage(context: Context?, msg: String?) {
        if (context == null || msg == null) return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
