/*
 * User profile holding a token, uid and vip along with sign-in counters, a qdlist of per-day
 * SingIn rewards, account strings and an icon index. The companion's getIconFromPosition turns
 * that index into a mipmap avatar.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import com.welsanex.book.R

class User(var token: String, var uid: Int, var vip: Int) {
    /**
     * Starts false even when the constructor is given a non-empty token.
     */
    var isLogin: Boolean = false

    var id: Int = 0
    var cion: Int = 0

    //书币
    var qdnum: Int = 0
    //已签到天数
    var qdznum: Int = 0
    //累积签到天数
    var qdday: Int = 0
    //本月累积天数

    var icon: Int = 0//头像索引


    var qdlist: List<SingIn>? = null//签到列表
    class SingIn {
        var day: Int = 0
        var cion: Int = 0
    }

    var tel: String = ""
    var email: String = ""
    var name: String = ""
    var pass: String = ""
    /**
     * Gson fills these camel-case fields from the addtime and logtime JSON keys; fields without
     * the annotation use their own names as keys.
     */
    @SerializedName("addtime")
    var addTime: String = ""

    @SerializedName("logtime")
    var logTime: String = ""

    var viptime: String = ""

    var year_vip: Int = 0

    var payurl: String = ""

    var h5key: String = ""
    //面值码
    var shareurl: String = ""
    //分享地址

    constructor() : this("", 0, 0)

    companion object {
        // Positions 0–3 give boy avatars and 4–7 give girl avatars. Any other value, including
        // negatives, falls back to ic_launcher; for example, 8 returns R.mipmap.ic_launcher.
        fun getIconFromPosition(position: Int): Int {
            return when (position) {
                0 -> R.mipmap.boy_1
                1 -> R.mipmap.boy_2
                2 -> R.mipmap.boy_3
                3 -> R.mipmap.boy_4
                4 -> R.mipmap.girl_1
                5 -> R.mipmap.girl_2
                6 -> R.mipmap.girl_3
                7 -> R.mipmap.girl_4
                else -> R.mipmap.ic_launcher
            }
        }
    }
}
