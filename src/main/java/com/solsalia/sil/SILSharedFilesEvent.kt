/*
 * Sealed set of events that describe changes to a shared-files list: store updates, cursor-keyed
 * page loads (start, success, failure), changes to query, sort and filter, open start and finish,
 * and clearing. Each load event carries the cursor it refers to.
 */
package com.solsalia.sil

sealed interface SILSharedFilesEvent {
    data class StoreChanged(val items: List<SILSharedFileItem>) : SILSharedFilesEvent
    data class PageLoadStarted(val cursor: Long) : SILSharedFilesEvent
    data class PageLoadSucceeded(val cursor: Long, val page: SILSharedFilesPage) : SILSharedFilesEvent
    /**
     * The offline flag defaults to false, so a failure reports offline only when the sender sets
     * it explicitly.
     */
    data class PageLoadFailed(
        val cursor: Long,
        val message: String,
        val offline: Boolean = false
    ) : SILSharedFilesEvent
    data class QueryChanged(val query: String) : SILSharedFilesEvent
    data class SortChanged(val sort: SILSharedFilesSort) : SILSharedFilesEvent
    data class FilterChanged(val filter: SILSharedFilesFilter) : SILSharedFilesEvent
    data class OpenStarted(val identity: SILSharedFileActionIdentity) : SILSharedFilesEvent
    data class OpenFinished(val identity: SILSharedFileActionIdentity) : SILSharedFilesEvent
    data object Cleared : SILSharedFilesEvent
}
