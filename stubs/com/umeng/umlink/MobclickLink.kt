// Stand-in for the Umeng deep-link SDK (not served by any registry): a link that opened the app is
// handed to the listener as its path and query parameters; install parameters (deferred links from
// the Umeng service) do not exist here.
package com.umeng.umlink

import android.content.Context
import android.net.Uri

object MobclickLink {

    fun handleUMLinkURI(context: Context?, uri: Uri?, listener: UMLinkListener) {
        if (uri == null || !uri.isHierarchical) return
        val params = HashMap<String, String>()
        for (name in uri.queryParameterNames) {
            params[name] = uri.getQueryParameter(name) ?: ""
        }
        listener.onLink(uri.path ?: "", params)
    }

    fun getInstallParams(context: Context?, listener: UMLinkListener) {
    }
}
