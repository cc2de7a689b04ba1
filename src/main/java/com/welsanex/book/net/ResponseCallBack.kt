package com.welsanex.book.net

/**
 * Retrofit2.0 网络请求回调接口
 */
interface ResponseCallBack<T> {
    fun success(resultBean: T)
    fun fail(msg:String)
}
