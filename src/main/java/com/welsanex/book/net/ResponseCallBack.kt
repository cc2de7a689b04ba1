/*
 * Abstract callback that receives either a nullable result or a nullable failure message.
 */
package com.welsanex.book.net

/**
 * Retrofit2.0 网络请求回调接口
 */
abstract class ResponseCallBack<in T> {
    abstract fun success(resultBean: T?)
    abstract fun fail(msg:String?)
}
