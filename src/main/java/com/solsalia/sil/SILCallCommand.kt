/*
 * Carries the outcome of one reducer transition to the caller as flags, plus any terminal reason
 * the resulting state holds.
 */
package com.solsalia.sil

data class SILCallCommand(
    val accepted: Boolean,
    val requestTurn: Boolean = false,
    val retrySameRequest: Boolean = false,
    val restartIce: Boolean = false,
    val closeMedia: Boolean = false,
    val clearSensitive: Boolean = false,
    val terminalReason: SILCallTerminalReason? = null
)
