/*
 * Handles the reply to saving a reading record: success only prints a log line, and failure does
 * nothing.
 */
package com.welsanex.book.read

import com.welsanex.book.bean.Book
import com.welsanex.book.net.ResponseCallBack

class AddReadRecordCallback() : ResponseCallBack<Book?>() {
    override fun success(resultBean: Book?) {
        println("保存记录成功")
    }

    override fun fail(msg: String?) {

    }

}
