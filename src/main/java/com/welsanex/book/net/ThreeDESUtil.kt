package com.welsanex.book.net

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.IvParameterSpec

/**
 * 3DES-CBC of the response's data. Key and IV are settings shared with the server
 * (system properties book.des.key and book.des.iv).
 */
object ThreeDESUtil {

    fun decryptDESCBC(data: String): String {
        val key = System.getProperty("book.des.key", "WelsanexBookServerKey24!")!!.toByteArray(Charsets.UTF_8)
        val iv = System.getProperty("book.des.iv", "20261218")!!.toByteArray(Charsets.UTF_8)
        val secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(DESedeKeySpec(key))
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
