/*
 * Holds one book record that Gson fills from JSON and that Java serialization can carry whole.
 * Alternate names on several SerializedName annotations let the same class read payloads keyed as
 * book_*, comic_* or bare names; when more than one matching key is present, Gson keeps the last.
 * addHits builds a display string and toString dumps most fields.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Book : Serializable {
    var new_chapter_name: String = ""
    var id: Int = 0
    var oid: Long = 0
    /**
     * These fields are no longer transient: RClient's Gson and Java serialization of Intent
     * extras both keep them, so server data and reader positions arrive.
     */
    var fid: Int = 0
    /**
     * Gson ignores Kotlin nullability here and on the other String fields, so an explicit JSON
     * null stores null despite the non-null type.
     */
    @SerializedName(value = "book_cid", alternate = ["cid", "comic_cid"])
    var cid: String = ""
    @SerializedName(value = "book_name", alternate = ["name", "comic_name"])
    var name: String = ""
    @SerializedName(value = "book_author", alternate = ["author", "comic_author"])
    var author: String = ""
    var text: String = ""

    var comic_top_y: Int = 0

    @SerializedName(value = "book_pic", alternate = ["pic", "comic_pic"])
    var pic: String = ""
    @SerializedName("picx")
    var picBanner: String = ""
    /**
     * Stays null when the JSON has no tags key.
     */
    var tags: List<String>? = null
    @SerializedName("nums")
    var nums: Int = 0
    @SerializedName("cion")
    var cion: Int = 0
    @SerializedName("reco")
    var recommend: Int = 0
    @SerializedName(value = "book_state", alternate = ["state", "comic_state"])
    var state: String = ""
    var score: String = ""
    @SerializedName("text_num")
    var textNum: String = ""
    @SerializedName("chapter_num")
    var chapterNumber: Int = 0
    /**
     * Unannotated, so Gson only matches the key chapterCatchNumber.
     */
    var chapterCatchNumber: Int = 0
    var hits: String = ""
    @SerializedName("yhits")
    var hitsY: String = ""
    @SerializedName("zhits")
    var hitsZ: String = ""
    @SerializedName("rhits")
    var hitsR: String = ""
    @SerializedName("dhits")
    var hitsD: String = ""
    @SerializedName("shits")
    var hitsS: String = ""
    @SerializedName("addtime")
    var addTime: String = ""
    @SerializedName("uptime")
    var updateTime: String = ""
    @SerializedName(value = "zname", alternate = ["chapter_name"])
    var zName: String = ""
    @SerializedName("chapter_id")
    var chapterId: Int = 0
    var chapter_page: Int = 0
    var page: Int = 0
    @SerializedName("record_name")
    var recordName: String = ""
    var zid: Int = 0
    @SerializedName(value = "payurl", alternate = ["comic_payurl"])
    var payurl: String = ""
    @SerializedName(value = "pay", alternate = ["comic_pay"])
    var pay: Int = 0
    @SerializedName(value = "fav", alternate = ["comic_fav"])
    var fav: Int = 0

    //  详情
    var listChapter: List<Chapter>? = null

    /**
     * Concatenates hits with a fixed suffix, so hits "1200" returns "1200人气".
     */
    fun addHits(): String {
        return hits + "人气"
    }


    /**
     * Leaves out new_chapter_name, comic_top_y, nums, cion and recordName; listChapter prints
     * through each Chapter's own toString.
     */
    override fun toString(): String {
        return "Book(oid=$oid, id=$id, fid=$fid, cid=$cid, name='$name', author='$author', text='$text', pic='$pic', picBanner='$picBanner', tags=$tags, recommend=$recommend, state='$state', score='$score', textNum='$textNum', chapterNumber=$chapterNumber, chapterCatchNumber=$chapterCatchNumber, hits='$hits', hitsY='$hitsY', hitsZ='$hitsZ', hitsR='$hitsR', hitsD='$hitsD', hitsS='$hitsS', addTime='$addTime', updateTime='$updateTime', zName='$zName', chapterId=$chapterId, chapter_page=$chapter_page, page=$page, zid=$zid, payurl='$payurl', pay=$pay, fav=$fav, listChapter=$listChapter)"
    }

    /**
     * Sort keys that equal the JSON names of the matching fields, e.g. SORT_HITS_W is zhits, the
     * key Gson reads into hitsZ.
     */
    companion object {
        const val SORT_HITS = "hits"
        const val SORT_HITS_Y = "yhits"
        const val SORT_HITS_W = "zhits"
        const val SORT_HITS_D = "dhits"
        const val SORT_SHITS = "shits"
        const val SORT_SCORE = "score"
        const val SORT_TIME = "uptime"
    }
}
