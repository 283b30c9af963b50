/*
 * Turns the current call state and one event into the next state plus a list of effects to run,
 * without performing any effect itself. Events that carry an identity are ignored unless they
 * match the current call, while Backgrounded and End always end it. Every ending path goes through
 * terminal, so each one requests CloseMedia.
 */
package com.solsalia.sil

object SILCallReducer {
    fun reduce(state: SILCallUiState, event: SILCallEvent): SILCallTransition {
        // An event applies only to the current call; a callId of 0 or less means none is assigned yet.
        fun current(identity: SILCallIdentity) =
            identity.authorizationEpoch == state.identity.authorizationEpoch &&
                identity.generation == state.identity.generation &&
                (state.identity.callId <= 0L || identity.callId == state.identity.callId)

        // Ends the call but keeps every other field. Effects always start with CloseMedia, so
        // terminal(AUTH_EXPIRED, true) yields [CloseMedia, ClearSensitiveState], while the default
        // yields only [CloseMedia].
        fun terminal(reason: SILCallTerminalReason, immediateLogout: Boolean = false): SILCallTransition {
            val effects = buildList {
                add(SILCallEffect.CloseMedia)
                if (immediateLogout) add(SILCallEffect.ClearSensitiveState)
            }
            return SILCallTransition(
                state.copy(phase = SILCallPhase.TERMINAL, terminalReason = reason),
                effects
            )
        }

        return when (event) {
            is SILCallEvent.PhaseChanged -> {
                // A stale event returns the same state with no effects, so late replies from an
                // earlier call or login change nothing.
                if (!current(event.identity)) return SILCallTransition(state)
                SILCallTransition(state.copy(phase = event.phase))
            }
            is SILCallEvent.PermissionResult -> {
                if (!current(event.identity)) return SILCallTransition(state)
                // Granting moves to TURN_PREFLIGHT and emits RequestTurn. The later TurnResult
                // then picks STARTING or ERROR.
                if (!event.granted) return terminal(SILCallTerminalReason.PERMISSION_DENIED)
                SILCallTransition(state.copy(phase = SILCallPhase.TURN_PREFLIGHT), listOf(SILCallEffect.RequestTurn))
            }
            is SILCallEvent.TurnResult -> {
                if (!current(event.identity)) return SILCallTransition(state)
                SILCallTransition(state.copy(phase = if (event.success) SILCallPhase.STARTING else SILCallPhase.ERROR))
            }
            is SILCallEvent.ServerStarted -> {
                if (!current(event.identity)) return SILCallTransition(state)
                if (!event.ownedByThisDevice) return terminal(SILCallTerminalReason.ANSWERED_ELSEWHERE)
                // Taking the server's identity binds the assigned callId, so later events must
                // match it.
                SILCallTransition(state.copy(identity = event.identity, phase = SILCallPhase.CONNECTING))
            }
            is SILCallEvent.PeerState -> {
                if (!current(event.identity)) return SILCallTransition(state)
                when (event.state) {
                    "connected" -> SILCallTransition(state.copy(phase = SILCallPhase.ACTIVE, reconnectAttempts = 0))
                    "disconnected" -> SILCallTransition(state.copy(phase = SILCallPhase.RECONNECTING))
                    "failed" -> {
                        // The count grows by one per failure and resets only on connected. From 0
                        // attempts, a permitted failure gives 1 and a RestartIce effect.
                        if (SILCallPolicy.mayReconnect(state.reconnectAttempts)) {
                            SILCallTransition(
                                state.copy(phase = SILCallPhase.RECONNECTING, reconnectAttempts = state.reconnectAttempts + 1),
                                listOf(SILCallEffect.RestartIce)
                            )
                        } else terminal(SILCallTerminalReason.FAILED)
                    }
                    else -> SILCallTransition(state)
                }
            }
            is SILCallEvent.HttpFailure -> {
                if (!current(event.identity)) return SILCallTransition(state)
                when (event.status) {
                    401 -> terminal(SILCallTerminalReason.AUTH_EXPIRED, immediateLogout = true)
                    // A 419 with a retry left keeps the state and asks to resend the same request.
                    // Otherwise the call shows ERROR.
                    419 -> if (event.csrfRetryAvailable) SILCallTransition(state, listOf(SILCallEffect.RetrySameRequest))
                    else SILCallTransition(state.copy(phase = SILCallPhase.ERROR))
                    else -> SILCallTransition(state.copy(phase = SILCallPhase.ERROR))
                }
            }
            is SILCallEvent.HttpSucceeded -> SILCallTransition(state)
            // Backgrounded and End carry no identity, so no staleness check applies.
            SILCallEvent.Backgrounded -> terminal(SILCallTerminalReason.BACKGROUNDED)
            is SILCallEvent.AuthorizationChanged -> {
                // Only the epoch is compared, and any change ends the call and clears sensitive
                // state.
                if (event.epoch == state.identity.authorizationEpoch) SILCallTransition(state)
                else terminal(SILCallTerminalReason.AUTH_EXPIRED, immediateLogout = true)
            }
            is SILCallEvent.End -> terminal(event.reason)
        }
    }
}
