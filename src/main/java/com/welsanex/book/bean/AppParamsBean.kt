/*
 * Holds a single mutable integer, zero until set; the class does not implement Serializable.
 */
package com.welsanex.book.bean

class AppParamsBean {

    var moduleSite = 0
}
