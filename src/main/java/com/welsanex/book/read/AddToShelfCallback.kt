/*
 * Handles the shelf-add reply for the reading screen. On success it marks the book as favourited,
 * shows a toast and signals the shelf handler. Either way it closes the screen with result 2005,
 * after showing the error message on failure.
 */
package com.welsanex.book.read

import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ToastUtils

class AddToShelfCallback(val owner: AddToShelfClick) : ResponseCallBack<Any>() {
    override fun success(resultBean: Any?) {
        owner.activity.readBook.fav = 1
        ToastUtils.showMessage(owner.activity.mActivity, "添加书架成功")
        println("准备去更新书架信息")
        // The shelf screen is signalled only when a handler is registered under "shelf_book".
        if (QUtils.handlers["shelf_book"] != null) {
            QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
        }
        owner.activity.setResult(2005)
        owner.activity.finish()
    }

    override fun fail(msg: String?) {
        ToastUtils.showMessage(owner.activity.mActivity, msg!!)
        owner.activity.setResult(2005)
        owner.activity.finish()
    }

}
