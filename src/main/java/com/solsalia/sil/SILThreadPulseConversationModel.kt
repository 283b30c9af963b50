/*
 * Holds one ThreadPulse conversation's title, mode, presence, story state, screen state, messages
 * and composer, and rejects invalid data at construction.
 */
package com.solsalia.sil

/**
 * Data contract for one ThreadPulse conversation.
 */
data class SILThreadPulseConversationModel(
    val conversationId: String,
    val mode: SILThreadPulseMode,
    val title: String,
    val presence: String = "",
    val avatarSource: String = "",
    val storyState: SILThreadPulseStoryState = SILThreadPulseStoryState.NONE,
    val state: SILScreenState = SILScreenState.Loading("جارٍ تحميل المحادثة…"),
    val messages: List<SILThreadPulseMessage> = emptyList(),
    val composer: SILThreadPulseComposer = SILThreadPulseComposer(),
) {
    /**
     * Each require throws IllegalArgumentException, so a blank or whitespace-only ID or title
     * never yields a model.
     */
    init {
        require(conversationId.isNotBlank()) { "A conversation ID is required" }
        require(title.isNotBlank()) { "A conversation title is required" }
        // Message IDs a, b, a give 2 distinct against size 3 and fail; an empty list passes.
        require(messages.map { it.id }.distinct().size == messages.size) {
            "Message IDs must be unique"
        }
    }
}
