/*
 * Invite-friend data with no Gson annotations, so any JSON keys must match the property names
 * exactly; toString prints only text, nums and day.
 */
package com.welsanex.book.bean

/**
 * 邀请好友
 */
class InviteFriendBean {
    /**
     * text : nums =推广人数，day=会员天数（一次性、分享二维码赠送的天数)
     * nums : 0
     * day : 0
     */

    var text: String=""
    var nums: Int=0
    var day: Int=0
    var vipday: Int=0
    var qrcode:String=""
    var share_txt:String=""
    var share_url:String=""
    override fun toString(): String {
        return "InviteFriendBean(text='$text', nums=$nums, day='$day')"
    }

}
