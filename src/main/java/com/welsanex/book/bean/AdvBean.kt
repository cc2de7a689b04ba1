/*
 * Mutable Serializable record of an integer type and three non-null strings.
 */
package com.welsanex.book.bean

import java.io.Serializable

class AdvBean : Serializable {
    var type = 0
    var pic = ""
    var url = ""
    var appid = ""
}
