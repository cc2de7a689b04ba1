package com.welsanex.book.net

import com.welsanex.book.utils.QUtils

/**
 * The common parameters that go with every request: who is asking (token and uid of the logged-in
 * user, empty and 0 when logged out), the device and the inviter/agent of an invite link.
 */
class RequestBean {

    companion object {
        var inviterId: String? = null
        var agentid: String? = null
        var deviceId: String = ""
    }

    fun getMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["token"] = QUtils.user.token
        map["uid"] = QUtils.user.uid
        map["deviceId"] = deviceId
        map["inviterId"] = inviterId ?: ""
        map["agentid"] = agentid ?: ""
        return map
    }
}
