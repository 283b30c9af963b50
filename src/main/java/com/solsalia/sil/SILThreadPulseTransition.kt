/*
 * Reducer result: the next UI state plus an optional action.
 */
package com.solsalia.sil

data class SILThreadPulseTransition(
    val state: SILThreadPulseUiState,
    val action: SILThreadPulseAction? = null
)
