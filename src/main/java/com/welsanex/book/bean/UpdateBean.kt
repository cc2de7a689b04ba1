/*
 * Serializable update notice, where Gson maps the isupdate and downurl keys, isUpdate and force
 * are 0/1 flags, and the other fields are strings.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UpdateBean : Serializable {
    @SerializedName("isupdate")
    var isUpdate: Int = 0//0-不更新，1-更新
    var ver: String = ""//版本
    var date: String = ""//时间
    var text: String = ""//内容
    var force: Int = 0//是否强制更新 0-不强制，1-强制更新
    @SerializedName("downurl")
    var downurl: String = ""
}
