/*
 * Holds one reducer result: the next state and its effects, empty by default.
 */
package com.solsalia.sil

data class SILCallTransition(
    val state: SILCallUiState,
    val effects: List<SILCallEffect> = emptyList()
)
