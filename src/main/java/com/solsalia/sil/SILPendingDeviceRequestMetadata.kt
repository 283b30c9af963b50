/*
 * Pairs a pending device request's identifier with its display label.
 */
package com.solsalia.sil

data class SILPendingDeviceRequestMetadata(
    val requestId: String,
    val label: String
)
