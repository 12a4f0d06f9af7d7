package org.lansaza.lib.utils

import java.security.MessageDigest

/**
 * String helpers for ids and keys.
 */
object StringHelper {

    /**
     * The MD5 of the text as 32 lower-case hex digits; null hashes as "".
     */
    @JvmStatic
    fun hash(text: String?): String = MessageDigest.getInstance("MD5")
        .digest((text ?: "").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
