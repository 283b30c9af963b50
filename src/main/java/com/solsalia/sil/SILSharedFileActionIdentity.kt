package com.solsalia.sil

/** Identifies one attachment of one message, so an action opens exactly that file. */
data class SILSharedFileActionIdentity(
    val messageId: String,
    val attachmentIndex: Int,
) {
    /**
     * A blank message id or a negative attachment index throws IllegalArgumentException.
     */
    init {
        require(messageId.isNotBlank()) { "A message id is required" }
        require(attachmentIndex >= 0) { "An attachment index must not be negative" }
    }
}
