/*
 * Serializable chapter record whose natural order is by zid, so sorting a chapter list arranges it
 * by ascending zid.
 */
package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Chapter : Serializable, Comparable<Chapter> {

    var id: Long = 0
    var zid: Int = 0

    var mid: Int = 0
    var bid: Int = 0

    var name: String = ""
    var cion: Int = 0
    var ispay: Int = 0
    var pic: String = ""
    @SerializedName("text_num")
    var textNum: String = ""
    var text: String = ""
    var pay: Int = 0
    var payurl: String = ""
    var spay: Int = 0
    var down: Int = 0
    var fav: Int = 0
    var c_state: Int = 0
    var chapter_index: Int = 0

    var isDown: Boolean = false

    /**
     * Java serialization of a Chapter also writes this object, so a non-null user must itself be
     * Serializable or writing throws NotSerializableException.
     */
    var user: ReadUser? = null


    /**
     * zid 3 against 7 gives a negative value; equal zid gives 0 regardless of other fields.
     */
    override fun compareTo(other: Chapter): Int {
        return this.zid.compareTo(other.zid)
    }

    override fun toString(): String {
        return "Chapter(id=$id, zid=$zid, mid=$mid, bid=$bid, name='$name', cion=$cion, ispay=$ispay, pic='$pic', textNum='$textNum', text='$text', pay=$pay, payurl='$payurl', spay=$spay, down=$down, fav=$fav, c_state=$c_state, chapter_index=$chapter_index, user=$user)"
    }


}
