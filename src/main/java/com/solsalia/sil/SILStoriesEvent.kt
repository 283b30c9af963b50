/*
 * Defines the events for a stories screen: feed loading, story viewer navigation, media results,
 * and like, follow and delete actions. Each of those three actions comes as a request, a
 * confirmation and a rejection, all keyed by story id.
 */
package com.solsalia.sil

/**
 * Being sealed, every event type is declared in this file, so a when over it can be exhaustive
 * with no else branch.
 */
sealed interface SILStoriesEvent {
    data object Refresh : SILStoriesEvent
    data class Loaded(val feed: SILStoriesFeed) : SILStoriesEvent
    data class Failed(val offline: Boolean) : SILStoriesEvent
    data class Open(val section: SILStorySection, val storyId: String) : SILStoriesEvent
    data object Next : SILStoriesEvent
    data object Previous : SILStoriesEvent
    data object CloseViewer : SILStoriesEvent
    data class MediaResult(val storyId: String, val success: Boolean) : SILStoriesEvent
    data class LikeRequested(val storyId: String) : SILStoriesEvent
    data class LikeConfirmed(val storyId: String, val liked: Boolean, val likeCount: Int) : SILStoriesEvent
    data class LikeRejected(val storyId: String) : SILStoriesEvent
    data class FollowRequested(val storyId: String) : SILStoriesEvent
    data class FollowConfirmed(val storyId: String, val followed: Boolean) : SILStoriesEvent
    data class FollowRejected(val storyId: String) : SILStoriesEvent
    data class DeleteRequested(val storyId: String) : SILStoriesEvent
    data class DeleteConfirmed(val storyId: String) : SILStoriesEvent
    data class DeleteRejected(val storyId: String) : SILStoriesEvent
    data object Clear : SILStoriesEvent
}
