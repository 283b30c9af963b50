/*
 * Defines the events that drive a call's lifecycle. Most carry a SILCallIdentity that ties them to
 * one call attempt, while AuthorizationChanged, End and Backgrounded carry none and apply to
 * whatever call is current.
 */
package com.solsalia.sil

sealed interface SILCallEvent {
    data class PhaseChanged(val identity: SILCallIdentity, val phase: SILCallPhase) : SILCallEvent
    data class PermissionResult(val identity: SILCallIdentity, val granted: Boolean) : SILCallEvent
    data class TurnResult(val identity: SILCallIdentity, val success: Boolean) : SILCallEvent
    data class ServerStarted(val identity: SILCallIdentity, val ownedByThisDevice: Boolean) : SILCallEvent
    data class HttpSucceeded(val identity: SILCallIdentity) : SILCallEvent
    data class HttpFailure(
        val identity: SILCallIdentity,
        val status: Int,
        val csrfRetryAvailable: Boolean = true,
    ) : SILCallEvent

    data class PeerState(val identity: SILCallIdentity, val state: String) : SILCallEvent
    data class AuthorizationChanged(val epoch: Long) : SILCallEvent
    data class End(val reason: SILCallTerminalReason) : SILCallEvent
    data object Backgrounded : SILCallEvent
}
