/*
 * Holds one chat message; its constructor rejects a blank id and attachments whose ids repeat or
 * belong to another message.
 */
package com.solsalia.sil

data class SILThreadPulseMessage(val id: String, val displayText: String, val mine: Boolean, val sender: String = "", val time: String = "", val deliveryState: String = "", val day: String = "", val deleted: Boolean = false, val attachments: List<SILThreadPulseAttachment> = emptyList()) {
    init {
        require(id.isNotBlank()) { "A message ID is required" }
        require(attachments.map { it.id }.distinct().size == attachments.size) { "Attachment identities must be unique within a message" }
        // The JSON adapter meets this by building each attachment id from its message id.
        require(attachments.all { it.id.messageId == id }) { "Attachment identities must remain scoped to their message" }
    }
}
