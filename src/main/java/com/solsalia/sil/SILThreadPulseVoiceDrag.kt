/*
 * Holds a voice drag: the attachment id, plus start and preview positions in milliseconds.
 */
package com.solsalia.sil

data class SILThreadPulseVoiceDrag(
    val id: SILThreadPulseAttachmentId,
    val startPositionMs: Long,
    val previewPositionMs: Long,
)
