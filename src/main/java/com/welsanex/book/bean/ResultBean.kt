/*
 * Generic serializable result wrapper that pairs a code and msg with an optional data payload and
 * two Int extras.
 */
package com.welsanex.book.bean

import java.io.Serializable

data class ResultBean<T>(var code: Int, var msg: String) : Serializable {
    var data: T? = null
    var arg1: Int = 0
    var arg2 = 1

    override fun toString(): String {
        return "ResultBean(code=$code, msg='$msg', data=$data)"
    }

    /**
     * Equality and hashing use only code and msg, so results that differ only in data, arg1 or
     * arg2 compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is ResultBean<*>) {
            return code == other.code && msg == other.msg
        }
        return false
    }

    override fun hashCode(): Int {
        return code * 31 + msg.hashCode()
    }
}
