/*
 * The side effects a reducer transition may request; each one maps to one command flag.
 */
package com.solsalia.sil

sealed interface SILCallEffect {
    data object RequestTurn : SILCallEffect
    data object RetrySameRequest : SILCallEffect
    data object RestartIce : SILCallEffect
    data object CloseMedia : SILCallEffect
    data object ClearSensitiveState : SILCallEffect
}
