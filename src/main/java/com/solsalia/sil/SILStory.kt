/*
 * Models one story's author, media, counters and permission flags, and checks in init that they
 * agree, so a bad combination throws IllegalArgumentException when built.
 */
package com.solsalia.sil

data class SILStory(
    val id: String,
    val section: SILStorySection,
    val authorRunId: String,
    val authorName: String,
    val authorAvatar: String = "",
    val legacyAuthorKey: String = "",
    val authorRef: String = "",
    val mediaType: String = "text",
    val mediaUrl: String = "",
    val thumbnailUrl: String = "",
    val text: String = "",
    val textLayers: List<SILStoryTextLayer> = emptyList(),
    val backgroundColor: String = "#111214",
    val createdTimestamp: Long = 0,
    val durationSeconds: Int = 7,
    val viewCount: Int = 0,
    val likeCount: Int = 0,
    val viewed: Boolean = false,
    val liked: Boolean = false,
    val following: Boolean = false,
    val canLike: Boolean = false,
    val canFollow: Boolean = false,
    val mine: Boolean = false,
    val captureProtected: Boolean = false,
    val rawJson: String = "{}",
) {
    init {
        require(id.isNotBlank()) { "A story ID is required" }
        require(authorRunId.isNotBlank()) { "An author run ID is required" }
        require(viewCount >= 0 && likeCount >= 0) { "Story counters cannot be negative" }
        // Defaults to 7; values such as 2 or 31 are rejected.
        require(durationSeconds in 3..30) { "Story duration must remain bounded" }
        // canFollow requires a story that is not the user's own, in FOLLOWING or PUBLIC, with a
        // non-blank authorRef; when canFollow is false the check passes.
        require(
            !canFollow ||
                (!mine && section in setOf(SILStorySection.FOLLOWING, SILStorySection.PUBLIC) &&
                    authorRef.isNotBlank())
        ) { "Following requires a public non-owner story and an opaque author capability" }
        require(!following || authorRef.isNotBlank()) {
            "A followed story requires its opaque author capability"
        }
        // A story cannot be both mine and likeable.
        require(!mine || !canLike) { "Owners cannot like their own stories" }
    }

    val previewSource: String
        get() = thumbnailUrl.ifBlank { if (mediaType == "image") mediaUrl else "" }
}
