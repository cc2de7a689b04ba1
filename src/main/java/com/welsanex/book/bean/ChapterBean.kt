package com.welsanex.book.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 章节信息
 */
class ChapterBean : Serializable {
    /**
     * mid : 29
     * id : 54625
     * zid : 2
     * bid : 2
     * name : 第一百五十三章 葫芦作怪
     * text_num : 2381字
     * down : 0
     * pay : 1
     * payurl :
     * pic :
     * spay : 0
     * fav : 0
     * text : 　　萧洒大步走回宴会主客席，成功吃到香
     * 喷喷的烧乳猪，东方家主调动东方勇牵来了数十斤发烫的特品烙肉，自然有供众奴就坐的旨意。
     * 　　离开东方嫣然书阁，一路被东方羽剐了七八百眼，陪去的战爻、柳七和俏嘉也不忘意尽拳脚，鼻青脸肿。
     * 　　……
     */

    var id: Long=0
    var zid: Int=0
    var bid: Int=0
    var name: String = ""
    /**
     * Gson fills this from the "text_num" key. The sample value "2381字" carries a suffix, so it is
     * kept as a String.
     */
    @SerializedName("text_num")
    var textNum: String = ""
    var down: Int=0
    var pay: Int=0
    var payurl: String = ""
    var pic: String = ""
    var spay: Int=0
    var fav: Int=0
    var text: String = ""
    var user: ReadUser? = null
    var ispay: Int=0 //ispay 0未购买， 1购买
    var mid: Int  = 0
    var cion: Int=0 // 小说价格
    /**
     * The output includes the full chapter text, so logging one bean prints the whole chapter.
     */
    override fun toString(): String {
        return "Chapter(id=$id, zid=$zid, bid=$bid, name='$name', textNum='$textNum', text='$text')"
    }

}
