/*
 * Holds the screen's whole state, which starts as Loading with no viewer and nothing pending.
 */
package com.solsalia.sil

data class SILStoriesState(
    val load: SILStoriesLoadState = SILStoriesLoadState.Loading,
    val viewer: SILStoriesViewerState? = null,
    val pendingLike: Set<String> = emptySet(),
    val pendingFollow: Set<String> = emptySet(),
    val pendingDelete: Set<String> = emptySet(),
)
