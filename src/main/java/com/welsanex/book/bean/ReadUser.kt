/*
 * Gson-mapped serializable reader state: an id, plus vip, cion and log Int values that all default
 * to 0.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReadUser : Serializable {
    var id: Long = 0

    @SerializedName("vip")
    var vip: Int = 0//是否vip	0-否，1-是

    @SerializedName("cion")
    var cion: Int = 0//书币

    @SerializedName("log")
    var log: Int = 0//是否登录	0-否，1 是
}
