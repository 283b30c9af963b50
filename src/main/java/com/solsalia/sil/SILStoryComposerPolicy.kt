/*
 * Decides whether media saving is shown and to whom saves are allowed, whether a late publish
 * result still applies, and when to refresh CSRF; every function checks only its arguments.
 */
package com.solsalia.sil

/** Pure composer rules that must not depend on lifecycle state or Android views. */
internal object SILStoryComposerPolicy {
    fun showsMediaSave(hasMedia: Boolean): Boolean = hasMedia
    fun savePolicy(hasMedia: Boolean, allowSave: Boolean, audience: String): String =
        if (hasMedia && allowSave) {
            // Any audience other than exactly "public" falls back to "contacts".
            if (audience == "public") "everyone" else "contacts"
        } else {
            "deny"
        }

    /**
     * The result is dropped if invalidated or if either captured counter differs from its current
     * value.
     */
    fun acceptsPublishResult(
        capturedAuthorizationEpoch: Long,
        currentAuthorizationEpoch: Long,
        capturedPresentationGeneration: Long,
        currentPresentationGeneration: Long,
        invalidated: Boolean,
    ): Boolean = !invalidated &&
        capturedAuthorizationEpoch == currentAuthorizationEpoch &&
        capturedPresentationGeneration == currentPresentationGeneration

    fun shouldRefreshCsrf(status: Int, retryAvailable: Boolean): Boolean =
        status == 419 && retryAvailable
}
