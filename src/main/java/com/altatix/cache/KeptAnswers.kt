package com.altatix.cache

import java.security.MessageDigest

object KeptAnswers {
    /** A SHA-256 hash of [text], in hex. */
    fun fingerprint(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
