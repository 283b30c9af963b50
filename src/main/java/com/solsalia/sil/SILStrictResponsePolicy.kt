package com.solsalia.sil

/**
 * Mutation commit policy for strict responses.
 *
 * A transport receipt or a redirect is deliberately not success.
 * The response must explicitly carry {success:true} on a 2xx status.
 */
object SILStrictResponsePolicy {
    /**
     * Only Boolean true counts; the string "true" or 1 yields false.
     */
    @JvmStatic
    fun explicitSuccess(value: Any?): Boolean = value == true

    /**
     * A stale epoch blocks commit even on a 2xx with success true.
     */
    @JvmStatic
    fun shouldCommit(status: Int, success: Any?, epochCurrent: Boolean): Boolean =
        epochCurrent && status in 200..299 && explicitSuccess(success)
}
