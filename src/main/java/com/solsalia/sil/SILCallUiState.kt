/*
 * Immutable snapshot of one call's screen. terminalReason defaults to null and is set by the
 * reducer only when it ends the call. reconnectAttempts counts ICE restarts since the last
 * connection.
 */
package com.solsalia.sil

data class SILCallUiState(
    val identity: SILCallIdentity,
    val phase: SILCallPhase,
    val peerName: String = "رقم صِل",
    val video: Boolean = false,
    val incoming: Boolean = false,
    val muted: Boolean = false,
    val cameraOff: Boolean = false,
    val speaker: Boolean = false,
    val quality: String = "unknown",
    val message: String = "",
    val terminalReason: SILCallTerminalReason? = null,
    val reconnectAttempts: Int = 0
)
