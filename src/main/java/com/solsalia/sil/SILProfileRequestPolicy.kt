package com.solsalia.sil

/** Small pure policy checks for asynchronous profile requests. */
internal object SILProfileRequestPolicy {
    /**
     * A response applies only if both kind and generation still match; stale ones are dropped.
     */
    @JvmStatic fun accepts(
        expectedKind: String, requestGeneration: Long,
        currentKind: String, currentGeneration: Long
    ): Boolean = expectedKind == currentKind && requestGeneration == currentGeneration

    /**
     * Needs a body, no error, and a 2xx status; e.g. a 204 without body fails.
     */
    @JvmStatic fun succeeded(bodyPresent: Boolean, error: String?, status: Int): Boolean =
        bodyPresent && error == null && status in 200..299

    /**
     * The editor cannot be left while busy is true.
     */
    @JvmStatic fun mayLeaveEditor(busy: Boolean): Boolean = !busy

    /** True only for a 401 that belongs to the current authorization epoch. */
    @JvmStatic fun isCurrentUnauthorized(
        status: Int,
        requestAuthorizationEpoch: Long,
        currentAuthorizationEpoch: Long
    ): Boolean = status == 401 && requestAuthorizationEpoch == currentAuthorizationEpoch
}
