/*
 * Gson fills cKey from the JSON key "ckey"; code keeps its own name.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class EmailKeyDataBean  : Serializable {
    @SerializedName("ckey")
    var cKey:String = ""
    var code:String = ""

}
