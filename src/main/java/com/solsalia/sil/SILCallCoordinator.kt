/*
 * Runs every call-lifecycle event through one lock, passes it to SILCallReducer and turns the
 * resulting transition into a SILCallCommand of flags for the caller to act on. A call starts with
 * begin, or is reset by invalidate, and either one raises the generation. Callers keep that
 * generation and send it back with later events, together with the authorization epoch and call
 * id. Offer and remote-signal retries are counted apart from the reducer.
 */
package com.solsalia.sil

class SILCallCoordinator {
    /**
     * Starts idle at generation 0, so the first begin or invalidate returns 1.
     */
    private var state = SILCallUiState(SILCallIdentity(0, 0), SILCallPhase.IDLE)
    /**
     * Each failure counter returns to zero on success, begin or invalidate.
     */
    private var offerFailures = 0
    private var remoteSignalFailures = 0

    @Synchronized
    fun begin(authorizationEpoch: Long, startToken: String, callId: Long, phase: SILCallPhase): Long {
        val next = state.identity.generation + 1
        state = SILCallUiState(SILCallIdentity(authorizationEpoch, next, callId, startToken), phase = phase)
        offerFailures = 0
        remoteSignalFailures = 0
        return next
    }

    @Synchronized
    fun adoptCallId(callId: Long) {
        if (callId > 0) {
            state = state.copy(identity = state.identity.copy(callId = callId))
        }
    }

    @Synchronized
    fun invalidate(authorizationEpoch: Long): Long {
        val next = state.identity.generation + 1
        // Unlike begin, it passes no call id or start token, so the identity gets the
        // constructor's defaults for both.
        state = SILCallUiState(SILCallIdentity(authorizationEpoch, next), phase = SILCallPhase.IDLE)
        offerFailures = 0
        remoteSignalFailures = 0
        return next
    }

    @Synchronized
    fun identity(): SILCallIdentity = state.identity

    @Synchronized
    fun generation(): Long = state.identity.generation

    @Synchronized
    fun phase(): SILCallPhase = state.phase

    @Synchronized
    fun matches(authorizationEpoch: Long, generation: Long, callId: Long): Boolean =
        SILCallPolicy.identityMatches(
            generation,
            authorizationEpoch,
            callId,
            state.identity.generation,
            state.identity.authorizationEpoch,
            state.identity.callId
        )

    @Synchronized
    fun changePhase(phase: SILCallPhase): Boolean {
        val before = state
        // Keeps only the new state and drops any effects the reducer emits; returns true only if
        // the state actually changed.
        state = SILCallReducer.reduce(state, SILCallEvent.PhaseChanged(state.identity, phase)).state
        return state != before
    }

    /**
     * Event methods take epoch, generation and call id from the caller but copy the stored start
     * token, so callers never supply a token.
     */
    @Synchronized
    fun permission(authorizationEpoch: Long, generation: Long, callId: Long, granted: Boolean): SILCallCommand =
        apply(SILCallEvent.PermissionResult(SILCallIdentity(authorizationEpoch, generation, callId, state.identity.startToken), granted))

    @Synchronized
    fun peer(authorizationEpoch: Long, generation: Long, callId: Long, peerState: String): SILCallCommand =
        apply(SILCallEvent.PeerState(SILCallIdentity(authorizationEpoch, generation, callId, state.identity.startToken), peerState))

    @Synchronized
    fun authorizationChanged(epoch: Long): SILCallCommand =
        apply(SILCallEvent.AuthorizationChanged(epoch))

    @Synchronized
    fun serverStarted(authorizationEpoch: Long, generation: Long, callId: Long, owned: Boolean): SILCallCommand =
        apply(SILCallEvent.ServerStarted(SILCallIdentity(authorizationEpoch, generation, callId, state.identity.startToken), owned))

    @Synchronized
    fun httpFailure(authorizationEpoch: Long, generation: Long, callId: Long, status: Int, csrfRetryAvailable: Boolean): SILCallCommand =
        apply(SILCallEvent.HttpFailure(SILCallIdentity(authorizationEpoch, generation, callId, state.identity.startToken), status, csrfRetryAvailable))

    @Synchronized
    fun httpSucceeded(authorizationEpoch: Long, generation: Long, callId: Long): SILCallCommand =
        apply(SILCallEvent.HttpSucceeded(SILCallIdentity(authorizationEpoch, generation, callId, state.identity.startToken)))

    @Synchronized
    fun backgrounded(): SILCallCommand =
        apply(SILCallEvent.Backgrounded)

    @Synchronized
    fun end(reason: SILCallTerminalReason): SILCallCommand =
        apply(SILCallEvent.End(reason))

    @Synchronized
    fun offerResult(success: Boolean): SILCallRetryDecision {
        // Example: if mayReconnect(2) is true and mayReconnect(3) false, failures from zero return
        // counts 1, 2 and 3, then false with the count held at 3.
        if (success) {
            offerFailures = 0
            return SILCallRetryDecision(false, 0)
        }
        // Stop retrying once the policy no longer allows another reconnect
        if (!SILCallPolicy.mayReconnect(offerFailures)) {
            return SILCallRetryDecision(false, offerFailures)
        }
        offerFailures++
        return SILCallRetryDecision(true, offerFailures)
    }

    /**
     * Uses the same scheme as offerResult on a separate counter, so offer failures never use up
     * remote-signal attempts.
     */
    @Synchronized
    fun remoteSignalResult(applied: Boolean): SILCallRetryDecision {
        if (applied) {
            remoteSignalFailures = 0
            return SILCallRetryDecision(false, 0)
        }
        if (!SILCallPolicy.mayReconnect(remoteSignalFailures)) {
            return SILCallRetryDecision(false, remoteSignalFailures)
        }
        remoteSignalFailures++
        return SILCallRetryDecision(true, remoteSignalFailures)
    }

    /**
     * Reads no coordinator state and so needs no lock; the caller tracks the attempt number.
     */
    fun mayRetryOutboundSignal(attempt: Int): Boolean = SILCallPolicy.mayRetrySignal(attempt)

    /**
     * Called only from synchronized methods, so the read, reduce and store steps happen under one
     * lock.
     */
    private fun apply(event: SILCallEvent): SILCallCommand {
        val previous = state
        val transition = SILCallReducer.reduce(state, event)
        state = transition.state
        // accepted is false only when the event changed nothing and produced no effects;
        // terminalReason comes from the new state.
        return SILCallCommand(
            accepted = transition.state != previous || transition.effects.isNotEmpty(),
            requestTurn = transition.effects.contains(SILCallEffect.RequestTurn),
            retrySameRequest = transition.effects.contains(SILCallEffect.RetrySameRequest),
            restartIce = transition.effects.contains(SILCallEffect.RestartIce),
            closeMedia = transition.effects.contains(SILCallEffect.CloseMedia),
            clearSensitive = transition.effects.contains(SILCallEffect.ClearSensitiveState),
            terminalReason = transition.state.terminalReason
        )
    }
}
