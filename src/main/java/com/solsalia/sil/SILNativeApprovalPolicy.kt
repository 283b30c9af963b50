package com.solsalia.sil

import org.json.JSONObject

/**
 * Validator for the `expires_in` value of the mobile approval envelope.
 * `null` means no usable expiry was returned.
 */
internal object SILNativeApprovalPolicy {
    const val NO_DEADLINE: Long = -1L

    @JvmStatic
    fun ttl(source: JSONObject?): Int? =
        ttlValue(source?.opt("expires_in"))

    @JvmStatic
    fun ttlValue(raw: Any?): Int? {
        if (raw == null || raw == JSONObject.NULL) return null
        val safeInteger = when (raw) {
            is Number -> {
                // Non-finite, fractional and out-of-Int-range numbers fail the round trip, e.g.
                // 30.0 passes while 30.5 and 3e9 do not.
                val decimal = raw.toDouble()
                val integral = raw.toInt()
                if (!decimal.isFinite() || decimal != integral.toDouble()) return null
                integral
            }
            is String -> {
                val trimmed = raw.trim()
                // Only digits are allowed, so signs are rejected, and values too large for Int
                // become null.
                if (!trimmed.matches(Regex("^[0-9]+$"))) return null
                trimmed.toIntOrNull() ?: return null
            }
            else -> return null
        }
        // Only 1 to 600 seconds count as a valid expiry.
        return safeInteger.takeIf { it in 1..600 }
    }
}
