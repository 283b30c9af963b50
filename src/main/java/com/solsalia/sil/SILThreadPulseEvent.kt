/*
 * Defines the closed set of events for a ThreadPulse conversation: replacing or clearing the
 * model, and moving a voice attachment by drag or by an accessibility step.
 */
package com.solsalia.sil

/** Events of a ThreadPulse conversation. */
sealed interface SILThreadPulseEvent {
    data class ModelChanged(val model: SILThreadPulseConversationModel): SILThreadPulseEvent
    data object Cleared: SILThreadPulseEvent
    data class VoiceDragStarted(val id: SILThreadPulseAttachmentId): SILThreadPulseEvent

    /**
     * travelDp falls back to 200 dp when the sender gives only the delta.
     */
    data class VoiceDragged(val deltaYDp: Float, val travelDp: Float = 200f): SILThreadPulseEvent

    data object VoiceDragFinished: SILThreadPulseEvent

    data class VoiceAccessibilityAdjusted(
        val id: SILThreadPulseAttachmentId,
        val forward: Boolean,
    ): SILThreadPulseEvent
}
