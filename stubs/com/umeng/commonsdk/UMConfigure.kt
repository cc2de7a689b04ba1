// Stand-in for the Umeng analytics SDK (not served by any registry): only the members the app calls.
// init records the application context for UMSLEnvelopeBuild; nothing is collected or sent.
package com.umeng.commonsdk

import android.content.Context
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun init(context: Context?, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        if (context != null) {
            UMSLEnvelopeBuild.mContext = context.applicationContext
        }
    }
}
