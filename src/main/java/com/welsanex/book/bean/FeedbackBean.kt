/*
 * Feedback record whose Java-serialized and Gson form carries only id, because every other field
 * is marked transient; toString shows those transient fields but not id.
 */
package com.welsanex.book.bean

import java.io.Serializable

class FeedbackBean: Serializable {
    var id:Long = 0
    @Transient//transient关键字的作用是控制变量的序列化
    var reply:Int  = 0 //reply (等于 1  后台有投诉记录  其他无)
    @Transient
    var text:String = "" //新增投诉
    @Transient
    var reply_text:String = ""//后台 回复内容
    @Transient
    var addtime:String = ""//添加日期

    override public fun toString(): String{
        return "Feedback(text='$text', reply_text='$reply_text', addtime='$addtime', reply='$reply')"
    }

}
