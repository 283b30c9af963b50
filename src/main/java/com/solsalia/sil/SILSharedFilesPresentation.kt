package com.solsalia.sil

/** Immutable presentation model for the shared-files screen. */
data class SILSharedFilesPresentation(
    val sections: List<SILSharedFilesSection>,
    val totalCount: Int,
    val visibleCount: Int,
    val screenState: SILScreenState,
    val canLoadMore: Boolean,
    val nextCursor: Long?,
    val opening: SILSharedFileActionIdentity?,
)
