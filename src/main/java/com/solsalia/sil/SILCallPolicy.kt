/*
 * Holds stateless call rules: retry and reconnect limits, identity matching for stale events, and
 * checks on HTTP responses and call ownership.
 */
package com.solsalia.sil

import kotlin.jvm.JvmStatic

object SILCallPolicy {
    const val MAX_SIGNAL_SEND_ATTEMPTS: Int = 2
    const val MAX_RECONNECT_ATTEMPTS: Int = 3

    @JvmStatic
    fun identityMatches(
        expectedGeneration: Long,
        expectedAuthorizationEpoch: Long,
        expectedCallId: Long,
        currentGeneration: Long,
        currentAuthorizationEpoch: Long,
        currentCallId: Long,
    ): Boolean {
        // Generation and epoch must match exactly, but an expected callId of 0 or below matches
        // any current call, so expected 0 against current 42 passes.
        return expectedGeneration == currentGeneration &&
            expectedAuthorizationEpoch == currentAuthorizationEpoch &&
            (expectedCallId <= 0L || expectedCallId == currentCallId)
    }

    @JvmStatic
    fun successfulResponse(
        hasBody: Boolean,
        error: String?,
        status: Int,
        explicitSuccess: Boolean,
    ): Boolean {
        // All four conditions must hold, so a 204 with no body still counts as failure.
        return hasBody && error == null &&
            status in 200..299 && explicitSuccess
    }

    @JvmStatic
    fun acceptsOwnedCall(status: String?, hasOwnership: Boolean, ownedByThisDevice: Boolean): Boolean {
        // Accepts only when both ownership flags are true.
        return hasOwnership && ownedByThisDevice
    }

    /**
     * Allows attempt counts 0, 1 and 2, and refuses 3 or any negative count.
     */
    @JvmStatic
    fun mayReconnect(attempts: Int): Boolean = attempts in 0 until MAX_RECONNECT_ATTEMPTS

    @JvmStatic
    fun mayRetrySignal(attempts: Int): Boolean = attempts in 0 until MAX_SIGNAL_SEND_ATTEMPTS
}
