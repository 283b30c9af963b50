/*
 * Maps a state string, read from JSON or passed directly, to a recovery status and hands it with
 * the message and reset flag to the model factory.
 */
package com.solsalia.sil

import org.json.JSONObject

/**
 * Parses an allowlisted state update. Unknown states fall back to
 * [SILEncryptionRecoveryStatus.REVIEW].
 */
object SILEncryptionRecoveryJsonAdapter {
    @JvmStatic
    fun fromJson(source: JSONObject): SILEncryptionRecoveryModel {
        // A missing key yields "review", which also maps to REVIEW.
        val state = source.optString("state", "review")
        val message = source.optString("message", "")
        return fromValues(state, message, source.optBoolean("reset_busy", false))
    }

    fun fromValues(state: String, message: String = "", resetBusy: Boolean = false): SILEncryptionRecoveryModel {
        // Matching is exact and case-sensitive, so "Healthy" falls to REVIEW, while "missing" is
        // accepted as an alias for MISSING_LOCAL_KEY.
        val status = when (state) {
            "healthy" -> SILEncryptionRecoveryStatus.HEALTHY
            "missing_local_key", "missing" -> SILEncryptionRecoveryStatus.MISSING_LOCAL_KEY
            "checking" -> SILEncryptionRecoveryStatus.CHECKING
            else -> SILEncryptionRecoveryStatus.REVIEW
        }
        return SILEncryptionRecoveryModels.fromStatus(status, message, resetBusy)
    }
}
