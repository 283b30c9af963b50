/*
 * Reads and replaces one attachment's voice playback inside an immutable conversation model. It
 * finds the message by the id's messageId, then the attachment by its full id.
 */
package com.solsalia.sil

object SILThreadPulseModelUpdates {
    @JvmStatic fun voice(model: SILThreadPulseConversationModel, id: SILThreadPulseAttachmentId): SILThreadPulseVoicePlayback? =
        model.messages.firstOrNull { it.id == id.messageId }?.attachments.orEmpty().firstOrNull { it.id == id }?.voice

    @JvmStatic fun updateVoice(
        model: SILThreadPulseConversationModel,
        id: SILThreadPulseAttachmentId,
        voice: SILThreadPulseVoicePlayback
    ): SILThreadPulseConversationModel {
        // Set only when the matching attachment already has voice. An attachment without voice
        // never gets one, and the model is then returned unchanged.
        var found = false
        val messages = model.messages.map { message ->
            if (message.id != id.messageId) return@map message
            val attachments = message.attachments.map { attachment ->
                if (attachment.id == id && attachment.voice != null) {
                    found = true
                    attachment.copy(voice = voice)
                } else {
                    attachment
                }
            }
            // Reuses the original message when nothing changed.
            if (attachments === message.attachments || attachments == message.attachments) message else message.copy(attachments = attachments)
        }
        return if (found) model.copy(messages = messages) else model
    }
}
