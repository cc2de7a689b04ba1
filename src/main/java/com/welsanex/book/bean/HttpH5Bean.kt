/*
 * Holds page URLs; Gson fills h5_http, h5_city and h5_shelf from the differently named keys url,
 * h5_index and h5_cases.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName

class HttpH5Bean {
    @SerializedName("url")
    var  h5_http:String=""
    @SerializedName("h5_index")
    var  h5_city:String=""
    @SerializedName("h5_cases")
    var  h5_shelf:String=""
    @SerializedName("h5_record")
    var  h5_record:String=""
    @SerializedName("h5_search")
    var  h5_search:String=""
}
