package com.welsanex.book.bean

import java.io.Serializable

/**
 * One page of a list: {"list":[..],"page":1,"total":N,"pageJs":P}. The fields and their getX()
 * forms both serve callers.
 */
class BaseBean<T> : Serializable {
    @JvmField
    var list: MutableList<T>? = null
    @JvmField
    var page: Int = 0
    @JvmField
    var total: Int = 0
    @JvmField
    var pageJs: Int = 0

    fun getList(): MutableList<T>? = list

    fun getPage(): Int = page

    fun getTotal(): Int = total

    fun getPageJs(): Int = pageJs
}
