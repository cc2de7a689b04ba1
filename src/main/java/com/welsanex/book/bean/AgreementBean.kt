/*
 * Serializable wrapper that carries a single non-null text field.
 */
package com.welsanex.book.bean

import java.io.Serializable

class AgreementBean : Serializable {
    var txt: String = ""
}
