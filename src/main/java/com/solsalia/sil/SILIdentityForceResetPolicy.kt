package com.solsalia.sil

import org.json.JSONObject

/**
 * Builds the request fields for an explicit destructive replacement of the server
 * identity and checks the server's answers. This object performs no I/O.
 */
object SILIdentityForceResetPolicy {
    /**
     * Sent unchanged as reset_reason in every force-reset request.
     */
    const val RESET_REASON = "native_local_key_missing_user_confirmed"

    /**
     * Insertion-ordered, so fields keep this order when sent. The fingerprint is lowercased to
     * match the lowercase comparison in serverConfirmed.
     */
    fun fields(
        expectedFingerprint: String,
        encryptionPublicJwk: JSONObject,
        signingPublicJwk: JSONObject,
        privateBundle: JSONObject,
        rotationToken: String,
    ): Map<String, String> = linkedMapOf(
        "expected_fingerprint" to expectedFingerprint.lowercase(),
        "enc_public_jwk" to encryptionPublicJwk.toString(),
        "sign_public_jwk" to signingPublicJwk.toString(),
        "private_bundle" to privateBundle.toString(),
        "rotation_token" to rotationToken,
        "rotation_signature" to "",
        "force_reset" to "1",
        "reset_reason" to RESET_REASON
    )

    /**
     * True only when the body lists a device that is the current one and sits
     * in the primary slot.
     */
    fun hasTrustedCurrentDevice(body: JSONObject?): Boolean {
        val devices = body?.optJSONArray("devices") ?: return false
        for (index in 0 until devices.length()) {
            // Entries that are not objects are skipped rather than ending the scan.
            val device = devices.optJSONObject(index) ?: continue
            if (
                device.optBoolean("is_current", false) &&
                device.optString("slot", "") == "primary"
            ) return true
        }
        return false
    }

    /**
     * True only when the server reports a well-formed identity fingerprint that
     * equals the expected replacement fingerprint.
     */
    fun serverConfirmed(body: JSONObject, expectedNewFingerprint: String): Boolean {
        val returned = body.optJSONObject("identity")
            ?.optString("fingerprint", "")
            ?.lowercase()
            .orEmpty()
        // Both sides are lowercased, so case never causes a mismatch. A missing identity or
        // fingerprint fails the 64-hex-character check.
        return returned.matches(Regex("^[a-f0-9]{64}$")) &&
            returned == expectedNewFingerprint.lowercase()
    }

    /** A CSRF refresh is permitted only on a 419 while a refresh is still allowed. */
    fun shouldRefreshCsrf(status: Int, mayRefresh: Boolean): Boolean {
        return status == 419 && mayRefresh
    }

    /** Returns an ordered copy of the fields for replaying the request. */
    fun replayFields(fields: Map<String, String>): Map<String, String> {
        // A new LinkedHashMap keeps the field order, and later edits to the replay copy leave the
        // caller's map unchanged.
        return LinkedHashMap(fields)
    }
}
