/*
 * Groups six nullable AdvBean slots, each left null when Gson finds no matching JSON key.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AllAdvBean : Serializable {
    @SerializedName("banner")
    var banner: AdvBean? = null

    @SerializedName("read_down")
    var readDown: AdvBean? = null

    @SerializedName("incentive")
    var incentive: AdvBean? = null

    @SerializedName("details")
    var details: AdvBean? = null

    @SerializedName("read_last")
    var readLast: AdvBean? = null

    /**
     * Has no annotation, so Gson matches the JSON key start by the field name.
     */
    var start: AdvBean? = null
}
