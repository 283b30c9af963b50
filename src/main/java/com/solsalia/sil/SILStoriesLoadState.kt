/*
 * Sealed set of feed load states, where Success and Refreshing always hold a feed and Loading
 * holds none.
 */
package com.solsalia.sil

public sealed interface SILStoriesLoadState {

    data object Loading : SILStoriesLoadState

    data class Success(val feed: SILStoriesFeed) : SILStoriesLoadState

    data class Refreshing(val feed: SILStoriesFeed) : SILStoriesLoadState

    /**
     * Retained defaults to null, so an Error can carry no feed at all.
     */
    data class Error(val retained: SILStoriesFeed? = null) : SILStoriesLoadState

    data class Offline(val retained: SILStoriesFeed? = null) : SILStoriesLoadState

    data class Empty(val feed: SILStoriesFeed = SILStoriesFeed()) : SILStoriesLoadState
}
