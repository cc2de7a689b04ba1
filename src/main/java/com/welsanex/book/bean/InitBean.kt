/*
 * Startup settings that Gson fills from snake_case JSON keys via @SerializedName; absent string
 * keys leave an empty string, adsTime stays 0, and the two nested objects stay null.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 系统级初始化数据
 */
class InitBean : Serializable {
    /**
     * market_id : android
     * channel_id : rpkq
     * app_type : V2
     * ads_time : 3
     * ads_list : {"book":{"pitem":[]},"comic":{"pitem":[]},"vest":{"pitem":[]},"cash":{"pitem":[]},"users":{"pitem":[]},"search":{"pitem":[]}}
     * newbg : 0
     * iswap : 0
     */

    @SerializedName("contact_qq")
    var qq = ""

    @SerializedName("ads_time")
    var adsTime = 0

    /**
     * Because the class is Serializable, Java serialization of a non-null adsList or updateBean
     * requires those types to be Serializable too.
     */
    @SerializedName("ads_list")
    var adsList: AllAdvBean? = null

    @SerializedName("update")
    var updateBean: UpdateBean? = null

    @SerializedName("contact_email")
    var contactEmail = ""

    @SerializedName("contact_url")
    var site = ""

    @SerializedName("share_text")
    var shareText = ""
    @SerializedName("stats_appkey")
    var statsAppKey = ""
    @SerializedName("share_url")
    var shareUrl = ""
    @SerializedName("ads_appid")
    var ads_appid = ""

}
