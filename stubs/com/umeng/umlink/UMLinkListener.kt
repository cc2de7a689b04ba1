// Stand-in for the Umeng deep-link SDK (not served by any registry): the listener the app implements.
package com.umeng.umlink

import android.net.Uri

interface UMLinkListener {
    fun onLink(path: String, query_params: HashMap<String, String>)

    fun onInstall(install_params: HashMap<String, String>, uri: Uri)

    fun onError(error: String?)
}
