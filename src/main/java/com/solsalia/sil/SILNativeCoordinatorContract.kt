package com.solsalia.sil

import java.nio.charset.StandardCharsets
import org.json.JSONObject

object SILNativeCoordinatorContract {

    /**
     * 42 and "42" both give "42"; zero, negatives and unparsable values give null.
     */
    fun identifier(value: Any?): String? {
        return try {
            val parsed = when (value) {
                is Number -> value.toLong()
                else -> value?.toString()?.toLong() ?: 0L
            }
            parsed.takeIf { it > 0L }?.toString()
        } catch (_: Throwable) {
            null
        }
    }

    fun sameAttachmentBinding(
        envelope: JSONObject?,
        token: String,
        hash: String
    ): Boolean = envelope != null &&
        token == envelope.optString("token", "") &&
        hash == envelope.optString("cipher_sha256", "")

    /**
     * Runs of slashes, backslashes and control characters become "_", and a bare "." or ".."
     * becomes "attachment", so the name stays inside its directory.
     */
    fun safeName(value: String?): String {
        val sanitized = (value ?: "")
            .replace(Regex("[\\\\/\\x00-\\x1F\\x7F]+"), "_")
            .trim { it <= ' ' }
            .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "attachment"
        var bounded = sanitized
        // Drop trailing code points until the UTF-8 name fits in 180 bytes.
        while (bounded.toByteArray(StandardCharsets.UTF_8).size > 180 && bounded.isNotEmpty()) {
            // Stepping back one code point keeps surrogate pairs whole; e.g. 100 two-byte letters
            // shrink to 90.
            bounded = bounded.substring(
                0, bounded.offsetByCodePoints(bounded.length, -1)
            )
        }
        return bounded.ifEmpty { "attachment" }
    }
}
