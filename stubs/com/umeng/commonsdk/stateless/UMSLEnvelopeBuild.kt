// Stand-in for the Umeng SDK (not served by any registry): only the context field the app reads,
// set by the stand-in UMConfigure.init.
package com.umeng.commonsdk.stateless

import android.content.Context

object UMSLEnvelopeBuild {
    @JvmField
    var mContext: Context? = null
}
