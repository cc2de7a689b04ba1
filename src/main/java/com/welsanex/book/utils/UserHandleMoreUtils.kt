package com.welsanex.book.utils

import android.app.Activity
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack

/**
 * The reader's "more" menu actions for a comic, sent to comic/init.
 */
object UserHandleMoreUtils {
    /**
     * type 1 recommends, type 2 reports an error; id is the comic, zid the chapter (-1 for none).
     */
    fun moreHandle(activity: Activity, type: Int, id: Int, zid: Int) {
        val params = mutableMapOf<String, Any>()
        params["type"] = type
        params["mid"] = id
        params["zid"] = zid
        RClient.getImpl(activity).cartoonStateSubmit(params, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {
                ToastUtils.showMessage(activity, "提交成功")
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(activity, msg.toString())
            }
        })
    }
}
