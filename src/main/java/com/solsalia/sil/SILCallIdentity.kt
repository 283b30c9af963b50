/*
 * Identifies one call attempt; a callId of 0 matches any call in identityMatches.
 */
package com.solsalia.sil

data class SILCallIdentity(
    val authorizationEpoch: Long,
    val generation: Long,
    val callId: Long = 0L,
    val startToken: String = "",
)
