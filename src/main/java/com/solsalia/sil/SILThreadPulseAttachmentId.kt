/*
 * Keys an attachment by message and index; init rejects blank or over-160-character IDs and
 * negative indexes.
 */
package com.solsalia.sil

data class SILThreadPulseAttachmentId(
    val messageId: String,
    val attachmentIndex: Int
) {
    init {
        require(messageId.isNotBlank()) { "A message ID is required" }
        require(messageId.length <= 160) { "Message IDs must remain bounded" }
        require(attachmentIndex >= 0) { "Attachment indexes must not be negative" }
    }
}
