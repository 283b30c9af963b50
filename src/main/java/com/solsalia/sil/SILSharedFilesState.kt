/*
 * Immutable snapshot of the shared-files list together with its search, filter, sort, load status
 * and paging.
 */
package com.solsalia.sil

/**
 * Defaults describe an idle, empty, unfiltered, newest-first list.
 */
data class SILSharedFilesState(
    val items: List<SILSharedFileItem> = emptyList(),
    val query: String = "",
    val filter: SILSharedFilesFilter = SILSharedFilesFilter.ALL,
    val sort: SILSharedFilesSort = SILSharedFilesSort.NEWEST,
    val status: SILSharedFilesStatus = SILSharedFilesStatus.Idle,
    val pagination: SILSharedFilesPagination = SILSharedFilesPagination(),
    val opening: SILSharedFileActionIdentity? = null,
)
