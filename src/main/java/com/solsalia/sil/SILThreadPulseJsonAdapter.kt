/*
 * Builds a SILThreadPulseConversationModel from a JSON conversation payload, optionally carrying
 * state over from the previously built model. parse reads the top-level fields and then each
 * message with its attachments. It reuses voice playback state from the previous model, matched by
 * message id and attachment index. It also folds the payload's blocked flag into the supplied
 * composer. Missing or JSON-null keys read as empty strings through the private string helper, so
 * absent fields fall back to defaults instead of failing.
 */
package com.solsalia.sil

import org.json.JSONObject

object SILThreadPulseJsonAdapter {
    @JvmStatic
    fun parse(
        json: String,
        composer: SILThreadPulseComposer = SILThreadPulseComposer(),
        previous: SILThreadPulseConversationModel? = null
    ): SILThreadPulseConversationModel {
        // Blank input is treated as an empty object, giving a model with no messages and a
        // mode-based default title. Malformed non-blank text makes the JSONObject constructor
        // throw JSONException.
        val root = JSONObject(json.ifBlank { "{}" })
        // A payload without an id keeps the previous model's id, or empty when there is no
        // previous model.
        val conversationId = root.string("id").ifBlank { previous?.conversationId.orEmpty() }
        // Only "group", in any letter case, selects GROUP; a missing or other value gives DIRECT.
        val mode = if (root.string("mode").equals("group", ignoreCase = true)) SILThreadPulseMode.GROUP else SILThreadPulseMode.DIRECT
        val messagesJson = root.optJSONArray("messages")
        val messages = buildList {
            val messageCount = messagesJson?.length() ?: 0
            repeat(messageCount) { messageIndex ->
                val item = messagesJson?.optJSONObject(messageIndex) ?: return@repeat
                val id = item.string("id")
                // Entries with a blank id are dropped here because SILThreadPulseMessage rejects a
                // blank id.
                if (id.isBlank()) return@repeat
                val attachmentsJson = item.optJSONArray("attachments")
                add(SILThreadPulseMessage(
                    id = id,
                    displayText = item.string("text"),
                    mine = item.optBoolean("mine", false),
                    sender = item.string("sender"),
                    time = item.string("time"),
                    deliveryState = item.string("state"),
                    day = item.string("day"),
                    deleted = item.optBoolean("deleted", false),
                    attachments = buildList {
                        val attachmentCount = attachmentsJson?.length() ?: 0
                        repeat(attachmentCount) { attachmentIndex ->
                            val attachment = attachmentsJson?.optJSONObject(attachmentIndex) ?: return@repeat
                            val name = attachment.string("name").ifBlank { "مرفق" }
                            val mime = attachment.string("mime")
                            // The identity is the message id plus the array position, so playback
                            // survives a refresh only if the attachment keeps its index. Skipped
                            // entries still use up an index, so every id in a message stays
                            // distinct.
                            val stableId = SILThreadPulseAttachmentId(id, attachmentIndex)
                            // Reuse the playback state of the same attachment from the previous model
                            val previousPlayback = previous?.messages
                                ?.firstOrNull { it.id == id }
                                ?.attachments
                                ?.firstOrNull { it.id == stableId }
                                ?.voice
                            // Both checks must pass: "voice-note-1.m4a" with "audio/mp4" is a
                            // voice note, but the same name with "application/octet-stream" gets a
                            // null voice.
                            val isVoice = name.startsWith("voice-note-", ignoreCase = true) &&
                                mime.startsWith("audio/", ignoreCase = true)
                            // Negative sizes are clamped to 0. A voice note with no earlier
                            // playback starts at 0.
                            add(SILThreadPulseAttachment(
                                id = stableId,
                                name = name,
                                mimeType = mime,
                                sizeBytes = attachment.optLong("size", 0L).coerceAtLeast(0L),
                                voice = (if (isVoice) (previousPlayback ?: SILThreadPulseVoicePlayback(0L)) else null)
                            ))
                        }
                    }
                ))
            }
        }
        // The default title depends on the mode resolved above.
        val name = root.string("name").ifBlank {
            if (mode == SILThreadPulseMode.GROUP) "مجموعة صِل" else "محادثة"
        }
        // The state is always Success, and unknown story_status values map to NONE. When blocked
        // is absent, the composer keeps its current blocked value.
        return SILThreadPulseConversationModel(
            conversationId = conversationId,
            mode = mode,
            title = name,
            presence = root.string("presence"),
            avatarSource = root.string("avatar"),
            storyState = when (root.string("story_status").lowercase()) {
                "unseen", "new", "active" -> SILThreadPulseStoryState.UNSEEN
                "seen", "viewed" -> SILThreadPulseStoryState.SEEN
                else -> SILThreadPulseStoryState.NONE
            },
            state = SILScreenState.Success,
            messages = messages,
            composer = composer.copy(blocked = root.optBoolean("blocked", composer.blocked))
        )
    }

    /**
     * Any non-null value is stringified, so a numeric 42 becomes "42".
     */
    private fun JSONObject.string(key: String): String {
        val value = opt(key)
        return if (value == null || value == JSONObject.NULL) "" else value.toString()
    }
}
