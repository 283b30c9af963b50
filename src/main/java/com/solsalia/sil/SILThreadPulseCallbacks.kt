/*
 * Every hook is open and does nothing by default, so a subclass overrides only the events it
 * needs. Message hooks take a messageId, and attachment hooks add an index and, for seeking, a
 * position in milliseconds.
 */
package com.solsalia.sil

open class SILThreadPulseCallbacks {
    open fun onBack() = Unit
    open fun onOpenProfile() = Unit
    open fun onOpenStory() = Unit
    open fun onStartAudioCall() = Unit
    open fun onStartVideoCall() = Unit
    open fun onOpenMenu() = Unit
    open fun onRetry() = Unit
    open fun onHoldMessage(messageId: String) = Unit
    open fun onOpenAttachment(messageId: String, attachmentIndex: Int) = Unit
    open fun onToggleVoice(messageId: String, attachmentIndex: Int) = Unit
    open fun onSeekVoice(messageId: String, attachmentIndex: Int, positionMs: Long) = Unit
    open fun onPickAttachments() = Unit
    open fun onDraftChanged(text: String) = Unit
    open fun onSendText(text: String) = Unit
    open fun onStartRecording() = Unit
    open fun onFinishRecording(send: Boolean) = Unit
}
