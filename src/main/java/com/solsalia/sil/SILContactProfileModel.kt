/*
 * Holds the data for one contact profile screen: a state, text fields that default to empty, and
 * four action identifiers with fixed default values.
 */
package com.solsalia.sil

data class SILContactProfileModel(
    val title: String,
    val subtitle: String,
    val state: SILContactProfileState,
    val name: String = "",
    val phone: String = "",
    val bio: String = "",
    val avatarUrl: String = "",
    val badge: String = "",
    val presence: String = "",
    val sharedSummary: String = "",
    val storyState: String = "",
    val error: String = "",
    val messageAction: String = "contact-profile-message",
    val sharedAction: String = "contact-profile-shared",
    val storyAction: String = "contact-profile-story",
    val retryAction: String = "contact-profile-retry"
) {
    /**
     * Only "seen" or "unseen" counts as a story; empty or any other value means none.
     */
    val hasStory: Boolean get() = storyState == "seen" || storyState == "unseen"
    val hasShared: Boolean get() = sharedSummary.isNotBlank()
}
