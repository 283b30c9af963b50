/*
 * Closed set of user intents a thread screen can emit, covering drafting and sending, voice
 * recording and playback, attachments, calls and navigation; being sealed, a `when` over it can be
 * exhaustive, so a new case must be handled everywhere.
 */
package com.solsalia.sil

sealed interface SILThreadPulseAction {
    data class DraftChanged(val text: String) : SILThreadPulseAction
    data class SendText(val text: String) : SILThreadPulseAction
    data object PickAttachments : SILThreadPulseAction
    data object StartRecording : SILThreadPulseAction
    /**
     * The send flag tells the handler whether the finished recording should be delivered.
     */
    data class FinishRecording(val send: Boolean) : SILThreadPulseAction
    data class HoldMessage(val messageId: String) : SILThreadPulseAction
    data object Retry : SILThreadPulseAction
    data class OpenAttachment(val id: SILThreadPulseAttachmentId) : SILThreadPulseAction
    data class ToggleVoice(val id: SILThreadPulseAttachmentId) : SILThreadPulseAction
    data class SeekVoice(val id: SILThreadPulseAttachmentId, val positionMs: Long) : SILThreadPulseAction
    data object StartAudioCall : SILThreadPulseAction
    data object StartVideoCall : SILThreadPulseAction
    data object OpenStory : SILThreadPulseAction
    data object OpenProfile : SILThreadPulseAction
    data object OpenMenu : SILThreadPulseAction
    data object Back : SILThreadPulseAction
}
