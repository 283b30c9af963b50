/*
 * One file attached to a message; the init checks throw IllegalArgumentException on invalid
 * values.
 */
package com.solsalia.sil

data class SILThreadPulseAttachment(
    val id: SILThreadPulseAttachmentId,
    val name: String,
    val mimeType: String = "",
    val sizeBytes: Long = 0L,
    val voice: SILThreadPulseVoicePlayback? = null
) {
    init {
        require(name.isNotBlank()) { "An attachment display name is required" }
        require(sizeBytes >= 0L) { "Attachment size must not be negative" }
        voice?.let {
            val mime = mimeType.lowercase()
            // MIME is lowercased but the prefix ignores case, so AUDIO/ogg named Voice-Note-1
            // passes.
            require(mime.startsWith("audio/") && name.startsWith("voice-note-", ignoreCase = true)) {
                "Only voice-note-* audio attachments may carry voice playback state"
            }
        }
    }
}
