/*
 * A pure reducer for a stories screen: it turns each event into a new immutable state covering the
 * load status, an optional viewer over one author's run of stories, and pending sets for like,
 * follow and delete. Request events only add a story id to a pending set after eligibility checks.
 * Confirmed events write the server result into the feed through mutateFeed and drop the id, while
 * rejected events only drop it. feed() exposes whatever feed the load state still holds, including
 * data retained after an error, so the viewer and actions keep working on that stale feed. A
 * failure clears the viewer and every pending set, and a confirmed delete always closes the
 * viewer.
 */
package com.solsalia.sil

object SILStoriesReducer {

    /**
     * Events that do not apply to the current state return it unchanged, so stray or late events
     * are harmless.
     */
    fun reduce(state: SILStoriesState, event: SILStoriesEvent): SILStoriesState = when (event) {
        is SILStoriesEvent.Loaded -> state.copy(
            load = if (event.feed.all.isEmpty()) SILStoriesLoadState.Empty(event.feed) else SILStoriesLoadState.Success(event.feed),
            viewer = state.viewer?.let { old ->
                event.feed.section(old.section).firstOrNull { it.id == old.storyId }?.let { story ->
                    val ids = event.feed.section(old.section).filter { it.authorRunId == story.authorRunId }.map { it.id }
                    // The viewer survives a reload only if its story is still in the same section;
                    // the run ids and the index are then rebuilt from the new feed, otherwise the
                    // viewer becomes null.
                    old.copy(storyIds = ids, index = ids.indexOf(story.id))
                }
            },
        )
        // The current feed stays visible as Refreshing, and the state falls back to Loading only
        // when no feed is held, as in Loading, or Error or Offline with nothing retained.
        SILStoriesEvent.Refresh -> state.copy(
            load = feed(state.load)?.let(SILStoriesLoadState::Refreshing) ?: SILStoriesLoadState.Loading,
        )
        is SILStoriesEvent.Failed -> state.copy(
            load = feed(state.load).let { retained -> if (event.offline) SILStoriesLoadState.Offline(retained) else SILStoriesLoadState.Error(retained) },
            viewer = null,
            pendingLike = emptySet(),
            pendingFollow = emptySet(),
            pendingDelete = emptySet(),
        )
        is SILStoriesEvent.Open -> {
            val loaded = feed(state.load) ?: return state
            val opened = loaded.section(event.section).firstOrNull { it.id == event.storyId } ?: return state
            // The viewer pages only through stories in this section that share the opened story's
            // authorRunId, kept in section order; for example, a section [a(r1), b(r2), c(r1)]
            // opened at c gives ids [a, c] and index 1.
            val ids = loaded.section(event.section).filter { it.authorRunId == opened.authorRunId }.map { it.id }
            val index = ids.indexOf(opened.id)
            if (index < 0) state else state.copy(viewer = SILStoriesViewerState(event.section, ids, index))
        }
        SILStoriesEvent.CloseViewer -> state.copy(viewer = null)
        SILStoriesEvent.Next -> move(state, 1)
        SILStoriesEvent.Previous -> move(state, -1)
        is SILStoriesEvent.MediaResult -> state.copy(
            viewer = state.viewer?.takeIf { viewer -> viewer.storyId == event.storyId }
                ?.copy(mediaLoading = false, mediaFailed = !event.success) ?: state.viewer,
        )
        is SILStoriesEvent.LikeRequested -> requestLike(state, event.storyId)
        is SILStoriesEvent.LikeConfirmed -> confirmLike(state, event)
        is SILStoriesEvent.LikeRejected -> state.copy(pendingLike = state.pendingLike - event.storyId)
        is SILStoriesEvent.FollowRequested -> requestFollow(state, event.storyId)
        is SILStoriesEvent.FollowConfirmed -> confirmFollow(state, event)
        is SILStoriesEvent.FollowRejected -> state.copy(pendingFollow = state.pendingFollow - event.storyId)
        is SILStoriesEvent.DeleteRequested -> requestDelete(state, event.storyId)
        is SILStoriesEvent.DeleteConfirmed -> mutateFeed(state, event.storyId) { it.removing(event.storyId) }
            .copy(viewer = null, pendingDelete = state.pendingDelete - event.storyId)
        is SILStoriesEvent.DeleteRejected -> state.copy(pendingDelete = state.pendingDelete - event.storyId)
        // Resets to the defaults: Loading, no viewer and empty pending sets.
        SILStoriesEvent.Clear -> SILStoriesState()
    }

    /**
     * Error and Offline may return a null retained feed, and Loading always returns null.
     */
    fun feed(load: SILStoriesLoadState): SILStoriesFeed? = when (load) {
        is SILStoriesLoadState.Success -> load.feed
        is SILStoriesLoadState.Empty -> load.feed
        is SILStoriesLoadState.Refreshing -> load.feed
        is SILStoriesLoadState.Error -> load.retained
        is SILStoriesLoadState.Offline -> load.retained
        SILStoriesLoadState.Loading -> null
    }

    private fun move(state: SILStoriesState, delta: Int): SILStoriesState {
        // Without an open viewer, Next and Previous do nothing.
        val current = state.viewer ?: return state
        val index = current.index + delta
        // Stepping past either end closes the viewer rather than clamping; mediaLoading stays true until
        // a MediaResult for this story arrives.
        return if (index !in current.storyIds.indices) state.copy(viewer = null)
        else state.copy(viewer = current.copy(index = index, mediaLoading = true, mediaFailed = false))
    }

    private fun requestLike(state: SILStoriesState, id: String): SILStoriesState {
        val story = feed(state.load)?.story(id) ?: return state
        // Own stories, stories that cannot be liked, and stories with a like already pending are
        // refused.
        if (!story.canLike || story.mine || id in state.pendingLike) return state
        return state.copy(pendingLike = state.pendingLike + id)
    }

    private fun confirmLike(state: SILStoriesState, event: SILStoriesEvent.LikeConfirmed): SILStoriesState {
        // A confirmation for an id that is not pending, or with a negative count such as -1,
        // leaves the whole state unchanged, including the pending set.
        if (event.storyId !in state.pendingLike || event.likeCount < 0) return state
        return mutateFeed(state, event.storyId) { loaded ->
            loaded.story(event.storyId)?.let { story ->
                loaded.replacing(story.copy(likeCount = event.likeCount, liked = event.liked))
            } ?: loaded
        }.copy(pendingLike = state.pendingLike - event.storyId)
    }

    private fun requestFollow(state: SILStoriesState, id: String): SILStoriesState {
        val story = feed(state.load)?.story(id) ?: return state
        // A story that is already followed passes even when canFollow is false, but a null or
        // blank authorRef is always refused.
        if ((!story.canFollow && !story.following) || story.authorRef.isNullOrBlank() || id in state.pendingFollow) return state
        return state.copy(pendingFollow = state.pendingFollow + id)
    }

    private fun confirmFollow(state: SILStoriesState, event: SILStoriesEvent.FollowConfirmed): SILStoriesState {
        if (event.storyId !in state.pendingFollow) return state
        // If the story or its authorRef has disappeared since the request, only the pending id is
        // removed.
        val story = feed(state.load)?.story(event.storyId)
            ?: return state.copy(pendingFollow = state.pendingFollow - event.storyId)
        val authorRef = story.authorRef ?: return state.copy(pendingFollow = state.pendingFollow - event.storyId)
        // The follow flag is applied to every story by the same author in all four lists, not only
        // to the confirmed story.
        return mutateFeed(state, event.storyId) { loaded ->
            loaded.copy(
                mine = loaded.mine.updateFollowedItems(authorRef, event),
                contacts = loaded.contacts.updateFollowedItems(authorRef, event),
                following = loaded.following.updateFollowedItems(authorRef, event),
                public = loaded.public.updateFollowedItems(authorRef, event),
            )
        }.copy(pendingFollow = state.pendingFollow - event.storyId)
    }

    private fun List<SILStory>.updateFollowedItems(
        authorRef: String,
        event: SILStoriesEvent.FollowConfirmed,
    ): List<SILStory> = map { item ->
        if (item.authorRef == authorRef) item.copy(following = event.followed) else item
    }

    private fun requestDelete(state: SILStoriesState, id: String): SILStoriesState {
        val story = feed(state.load)?.story(id) ?: return state
        // Only the user's own stories can be deleted, and each one only once while a delete is
        // pending.
        if (!story.mine || id in state.pendingDelete) return state
        return state.copy(pendingDelete = state.pendingDelete + id)
    }

    /**
     * Applies transform to the held feed but keeps the load variant, so a feed that is refreshing
     * or retained after an error is edited in place.
     */
    private fun mutateFeed(
        state: SILStoriesState,
        id: String,
        transform: (SILStoriesFeed) -> SILStoriesFeed,
    ): SILStoriesState {
        // If the id is not in the current feed, the state is returned unchanged.
        if (feed(state.load)?.story(id) == null) return state
        val nextLoad = when (val load = state.load) {
            is SILStoriesLoadState.Success -> transform(load.feed).let {
                // Only Success is checked for emptiness, so deleting the last story turns Success
                // into Empty.
                if (it.all.isEmpty()) SILStoriesLoadState.Empty(it) else SILStoriesLoadState.Success(it)
            }
            is SILStoriesLoadState.Empty -> SILStoriesLoadState.Empty(transform(load.feed))
            is SILStoriesLoadState.Refreshing -> SILStoriesLoadState.Refreshing(transform(load.feed))
            is SILStoriesLoadState.Error -> SILStoriesLoadState.Error(load.retained?.let(transform))
            is SILStoriesLoadState.Offline -> SILStoriesLoadState.Offline(load.retained?.let(transform))
            SILStoriesLoadState.Loading -> SILStoriesLoadState.Loading
        }
        return state.copy(load = nextLoad)
    }
}
