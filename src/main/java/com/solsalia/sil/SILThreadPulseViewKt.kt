/*
 * Maps each conversation action to the matching callbacks method, splitting attachment ids into
 * message id and attachment index. The view uses this whenever no action listener is set.
 */
@file:JvmName("SILThreadPulseViewKt")

package com.solsalia.sil

/**
 * Because the when is the function's value, it has to cover every action, so a new action type
 * will not compile until it gets a branch here.
 */
internal fun dispatch(callbacks: SILThreadPulseCallbacks, action: SILThreadPulseAction) = when (action) {
    SILThreadPulseAction.Back -> callbacks.onBack()
    SILThreadPulseAction.OpenProfile -> callbacks.onOpenProfile()
    SILThreadPulseAction.OpenStory -> callbacks.onOpenStory()
    SILThreadPulseAction.StartAudioCall -> callbacks.onStartAudioCall()
    SILThreadPulseAction.StartVideoCall -> callbacks.onStartVideoCall()
    SILThreadPulseAction.OpenMenu -> callbacks.onOpenMenu()
    SILThreadPulseAction.Retry -> callbacks.onRetry()
    is SILThreadPulseAction.HoldMessage -> callbacks.onHoldMessage(action.messageId)
    is SILThreadPulseAction.OpenAttachment -> callbacks.onOpenAttachment(action.id.messageId, action.id.attachmentIndex)
    is SILThreadPulseAction.ToggleVoice -> callbacks.onToggleVoice(action.id.messageId, action.id.attachmentIndex)
    is SILThreadPulseAction.SeekVoice -> callbacks.onSeekVoice(action.id.messageId, action.id.attachmentIndex, action.positionMs)
    SILThreadPulseAction.PickAttachments -> callbacks.onPickAttachments()
    is SILThreadPulseAction.DraftChanged -> callbacks.onDraftChanged(action.text)
    is SILThreadPulseAction.SendText -> callbacks.onSendText(action.text)
    SILThreadPulseAction.StartRecording -> callbacks.onStartRecording()
    is SILThreadPulseAction.FinishRecording -> callbacks.onFinishRecording(action.send)
}
