package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName

class ComicBean  {
    /**
     * id : 2171974
     * user : {"u_id":"7"}
     * bid : 1
     * szid : 1
     * name : 单行本1
     * pic_num : 8
     * pay_num : 不限免
     * mid : 15640
     * cion : 0
     * down : 0
     * pay : 1
     * payurl :
     * fav : 1
     * text :
     * spay : 0
     * read_page : 1
     */

    var id: Long = 0
    /**
     * Stays null unless the response carries a user object, as the sample's {"u_id":"7"} does.
     */
    var user: ReadUser? = null
    var xzid: Int =0
    var szid: Int =0//-- 1    (1在线看   2下载   3章节)
    @SerializedName("name")
    var name: String =""//章节名称
    var text: String =""
    var pic_num: Int =0
    var comicPic: String =""
    var zid: Int =0//章节主键ID
    var mid: Int =0
    var cion: Int =0
    var pay: Int =0
    var payurl: String =""
    var fav: Int =0
    /**
     * Stays null when the response has no image list, so readers must check for null.
     */
    var image: List<String>? = null
    var spay: Int =0
    var read_page: Int =0
    var ispay: Int =0

}
