/*
 * Gates device-request traffic and screen actions by checking a response for success, discarding
 * results from an older generation, an older authorization epoch or an inactive screen, and
 * filtering user actions by the screen model's state. No state is kept here; callers pass in both
 * the request's and the current counters on each call.
 */
package com.solsalia.sil

object SILDevicesRequestPolicy {
    /** Success requires a present body, no error, and a 2xx status. */
    @JvmStatic
    fun succeeded(bodyPresent: Boolean, error: String?, status: Int): Boolean {
        return bodyPresent && error == null && status in 200..299
    }

    /**
     * All three checks must hold; for example, request generation 3 against current generation 4
     * is refused even while the screen is active.
     */
    @JvmStatic
    fun accepts(
        requestGeneration: Long,
        currentGeneration: Long,
        requestAuthorizationEpoch: Long,
        currentAuthorizationEpoch: Long,
        screenActive: Boolean,
    ): Boolean {
        return screenActive &&
            requestGeneration == currentGeneration &&
            requestAuthorizationEpoch == currentAuthorizationEpoch
    }

    @JvmStatic
    fun isCurrentUnauthorized(
        status: Int,
        requestAuthorizationEpoch: Long,
        currentAuthorizationEpoch: Long,
    ): Boolean {
        // A 401 that carries an older epoch returns false, so a stale response never counts as the
        // current authorization failure.
        return status == 401 && requestAuthorizationEpoch == currentAuthorizationEpoch
    }

    /** The reducer permits only the exposed, state-appropriate action subset. */
    @JvmStatic
    fun acceptsAction(model: SILDevicesScreenModel, action: SILDevicesAction): Boolean {
        // BUSY blocks every action, Back included.
        if (model.state == SILDevicesScreenState.BUSY) return false
        if (model.state == SILDevicesScreenState.LOADING || model.state == SILDevicesScreenState.ERROR) {
            return action == SILDevicesAction.Back ||
                (model.state == SILDevicesScreenState.ERROR && action == SILDevicesAction.Retry)
        }
        // Only EMPTY and CONTENT reach here. Approve and Reject need a listed request ID,
        // ResetOthers needs more than one device, and Retry passes only in EMPTY.
        return when (action) {
            is SILDevicesAction.Approve ->
                model.state == SILDevicesScreenState.CONTENT &&
                    model.requests.any { it.requestId == action.requestId }
            is SILDevicesAction.Reject ->
                model.state == SILDevicesScreenState.CONTENT &&
                    model.requests.any { it.requestId == action.requestId }
            SILDevicesAction.ResetOthers -> model.state == SILDevicesScreenState.CONTENT && model.canResetOthers
            SILDevicesAction.Retry -> model.state == SILDevicesScreenState.EMPTY
            SILDevicesAction.Back -> true
        }
    }
}
