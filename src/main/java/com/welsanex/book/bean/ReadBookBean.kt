/*
 * Reading-history entry read by Gson, where alternate names let one class accept either the book_*
 * keys or the short keys, e.g. {"id":8630} or {"book_id":8630} both set id to 8630. Fields marked
 * @Transient are skipped by default Gson and by Java serialization alike, so only oid, id, name,
 * pic and chapterNumber are read from JSON or kept when serialized.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ReadBookBean  : Serializable {
    /**
     * oid : 54237
     * addtime : 2018-06-12 18:13
     * chapter_id : 347191
     * name : 偷偷暗恋是什么鬼
     * state : 全1章完,
     * cid : 1
     * book_id : 8630
     * chapter_name :
     * nums : 0
     * chapter_page : 0
     */
    var oid:Long = 0
    @Transient
    @SerializedName("addtime")
    var addTime:String=""
    @Transient
    @SerializedName("chapter_id")
    var chapterId:Int =0

    /**
     * Gson writes this back under book_id; when both book_id and id are present, the later key in
     * the JSON wins.
     */
    @SerializedName(value = "book_id", alternate = ["id"])
    var id:Int=0//--书籍ID

    @SerializedName(value = "book_name", alternate = ["name"])
    var name:String=""//-书籍名称
    @SerializedName(value = "book_pic", alternate = ["pic"])
    var pic:String=""

    @Transient
    @SerializedName(value = "book_cid", alternate = ["cid"])
    var cid:Int=0

    @Transient
    @SerializedName(value = "book_author", alternate = ["author"])
    var author:String=""
    @Transient
    @SerializedName(value = "book_state", alternate = ["state"])
    var state:String=""

    @SerializedName(value = "chapter_num", alternate = ["nums"])
    var chapterNumber: Int=0
    @Transient
    @SerializedName("chapter_page")
    var chapter_page:Int=0//当前第几页
    @Transient
    var chapter_name: String=""//当前第章节名称
    @Transient
    var book_pay:Int=0// 小说是否需要购买， 1 购买 0 不需要购买
    override fun toString(): String {
        return "ReadBookBean(oid=$oid, id=$id, chapterId=$chapterId, chapter_page=$chapter_page, addTime='$addTime', name='$name', pic='$pic', cid=$cid, author='$author', state='$state', chapterNumber=$chapterNumber, zName='$chapter_name', book_pay=$book_pay)"
    }
}
