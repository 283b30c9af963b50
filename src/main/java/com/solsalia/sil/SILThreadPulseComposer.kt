/*
 * Immutable composer state whose defaults describe an empty, unblocked, idle composer that is not
 * recording.
 */
package com.solsalia.sil

data class SILThreadPulseComposer(
    val draft: String = "",
    val blocked: Boolean = false,
    val sending: Boolean = false,
    val recording: SILThreadPulseRecording? = null
)
