/*
 * Tracks which story the viewer shows within a section's ID list, plus media load flags, and
 * rejects invalid positions on creation.
 */
package com.solsalia.sil

data class SILStoriesViewerState(
    val section: SILStorySection,
    val storyIds: List<String>,
    val index: Int,
    val mediaLoading: Boolean = true,
    val mediaFailed: Boolean = false,
) {
    init {
        require(storyIds.isNotEmpty() && index in storyIds.indices) {
            "Viewer target must be a current feed member"
        }
    }

    /**
     * Because init rejects out-of-range indices, this lookup always succeeds; index 1 of three IDs
     * gives the second.
     */
    val storyId: String get() = storyIds[index]
}
