/*
 * The conversation model plus any voice drag in progress, which is null when idle.
 */
package com.solsalia.sil

data class SILThreadPulseUiState(
    val model: SILThreadPulseConversationModel,
    val voiceDrag: SILThreadPulseVoiceDrag? = null
)
