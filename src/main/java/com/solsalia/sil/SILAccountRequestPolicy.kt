/*
 * Pure checks on whether an account response may be applied and succeeded.
 */
package com.solsalia.sil

/** Accepts an account result only for the exact in-flight management request. */
internal object SILAccountRequestPolicy {
    @JvmStatic
    fun accepts(
        requestGeneration: Long,
        currentKind: String,
        currentGeneration: Long,
        requestAuthorizationEpoch: Long,
        currentAuthorizationEpoch: Long
    ): Boolean {
        return currentKind == "account-management" &&
            requestGeneration == currentGeneration &&
            requestAuthorizationEpoch == currentAuthorizationEpoch
    }

    /**
     * Success needs a body, no error and a 2xx status, so a 204 without a body fails.
     */
    @JvmStatic
    fun succeeded(
        bodyPresent: Boolean,
        error: String?,
        status: Int
    ): Boolean = bodyPresent && error == null && status in 200..299
}
