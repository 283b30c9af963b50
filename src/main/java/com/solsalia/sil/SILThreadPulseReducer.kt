/*
 * Turns each event into a new UI state plus at most one SeekVoice action. A drag records the voice
 * position when it starts. Each drag event turns the vertical offset into a clamped preview and
 * emits a seek. Finishing the drag drops the preview, and presentationVoice shows that preview in
 * place of the model's position.
 */
package com.solsalia.sil

import kotlin.math.roundToLong

object SILThreadPulseReducer {
    fun reduce(
        state: SILThreadPulseUiState,
        event: SILThreadPulseEvent
    ): SILThreadPulseTransition = when (event) {
        is SILThreadPulseEvent.ModelChanged -> {
            // Drops a drag whose attachment is gone or has lost its voice in the new model, so
            // later drag events cannot seek a missing clip.
            val drag = state.voiceDrag?.takeIf {
                voice(event.model, it.id) != null
            }
            SILThreadPulseTransition(state.copy(model = event.model, voiceDrag = drag))
        }
        is SILThreadPulseEvent.VoiceDragStarted -> startDrag(state, event.id)
        is SILThreadPulseEvent.VoiceDragged -> drag(state, event)
        is SILThreadPulseEvent.VoiceAccessibilityAdjusted -> adjustAccessibility(state, event)
        SILThreadPulseEvent.VoiceDragFinished ->
            SILThreadPulseTransition(state.copy(voiceDrag = null))
        // Resets the drag and empties the messages and composer, but keeps the model's other
        // fields.
        SILThreadPulseEvent.Cleared -> SILThreadPulseTransition(
            SILThreadPulseUiState(
                state.model.copy(messages = emptyList(), composer = SILThreadPulseComposer())
            )
        )
    }

    fun presentationVoice(
        state: SILThreadPulseUiState,
        id: SILThreadPulseAttachmentId
    ): SILThreadPulseVoicePlayback? {
        val source = voice(state.model, id) ?: return null
        val drag = state.voiceDrag?.takeIf { it.id == id }
        // Only the attachment being dragged shows its preview, clamped to 0..durationMs.
        val preview = drag?.previewPositionMs ?: source.positionMs
        return source.copy(positionMs = preview.coerceIn(0L, source.durationMs))
    }

    private fun startDrag(
        state: SILThreadPulseUiState,
        id: SILThreadPulseAttachmentId
    ): SILThreadPulseTransition {
        val voice = voice(state.model, id) ?: return SILThreadPulseTransition(state)
        return SILThreadPulseTransition(
            state.copy(
                voiceDrag = SILThreadPulseVoiceDrag(
                    id = id,
                    startPositionMs = voice.positionMs,
                    previewPositionMs = voice.positionMs
                )
            )
        )
    }

    private fun drag(
        state: SILThreadPulseUiState,
        event: SILThreadPulseEvent.VoiceDragged
    ): SILThreadPulseTransition {
        val gesture = state.voiceDrag ?: return SILThreadPulseTransition(state)
        val voice = voice(state.model, gesture.id)
            ?: return SILThreadPulseTransition(state.copy(voiceDrag = null))
        // Infinite or NaN input, non-positive travel or an empty clip leaves the state unchanged
        // and emits no seek.
        if (!event.deltaYDp.isFinite() || !event.travelDp.isFinite() || event.travelDp <= 0f ||
            voice.durationMs <= 0L
        ) return SILThreadPulseTransition(state)

        // Dragging upward seeks forward. For example, deltaY -50dp over 200dp of travel on a 60
        // 000 ms clip gives +15 000 ms from the start position.
        val proportionalDelta =
            ((-event.deltaYDp / event.travelDp).toDouble() * voice.durationMs).roundToLong()
        val target = (gesture.startPositionMs + proportionalDelta).coerceIn(0L, voice.durationMs)
        val next = state.copy(voiceDrag = gesture.copy(previewPositionMs = target))
        return SILThreadPulseTransition(next, SILThreadPulseAction.SeekVoice(gesture.id, target))
    }

    private fun adjustAccessibility(
        state: SILThreadPulseUiState,
        event: SILThreadPulseEvent.VoiceAccessibilityAdjusted
    ): SILThreadPulseTransition {
        val voice = voice(state.model, event.id) ?: return SILThreadPulseTransition(state)
        if (voice.durationMs <= 0L) return SILThreadPulseTransition(state)
        // Uses a tenth of the clip, held to 1–15 s. A 30 s clip steps 3 s, a 5 s clip steps 1 s
        // and a 10 min clip steps 15 s.
        val step = (voice.durationMs / 10L).coerceIn(1_000L, 15_000L)
        val delta = if (event.forward) step else -step
        val target = (voice.positionMs + delta).coerceIn(0L, voice.durationMs)
        // Returns the state unchanged, so only the seek action carries the new position.
        return SILThreadPulseTransition(state, SILThreadPulseAction.SeekVoice(event.id, target))
    }

    /**
     * Matches by attachment id across every message, without first matching the messageId.
     */
    private fun voice(
        model: SILThreadPulseConversationModel,
        id: SILThreadPulseAttachmentId
    ): SILThreadPulseVoicePlayback? = model.messages.asSequence()
        .flatMap { it.attachments.asSequence() }
        .firstOrNull { it.id == id }
        ?.voice
}
