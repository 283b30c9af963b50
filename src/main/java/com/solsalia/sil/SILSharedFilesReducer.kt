/*
 * Turns shared-files events into new immutable states and derives the screen presentation from a
 * state. `reduce` handles each event by returning a modified copy of the state, and sends
 * page-load events to `beginPage`, `finishPage` and `failPage`. Those track one in-flight cursor
 * plus the cursors already requested, so a failed cursor can be requested again. `present` filters
 * items by kind and by an accent-insensitive query, sorts and groups them into sections, maps the
 * status to a screen state, and offers a next cursor. A page result is accepted only after a
 * `PageLoadStarted` for the same cursor.
 */
package com.solsalia.sil

import java.text.Normalizer
import java.util.Locale

/**
 * Pure shared-files reduction and presentation logic.
 */
object SILSharedFilesReducer {
    fun reduce(state: SILSharedFilesState, event: SILSharedFilesEvent): SILSharedFilesState = when (event) {
        is SILSharedFilesEvent.StoreChanged -> state.copy(items = distinctItems(event.items))
        is SILSharedFilesEvent.QueryChanged -> state.copy(query = event.query)
        is SILSharedFilesEvent.FilterChanged -> state.copy(filter = event.filter)
        is SILSharedFilesEvent.SortChanged -> state.copy(sort = event.sort)
        is SILSharedFilesEvent.PageLoadStarted -> beginPage(state, event.cursor)
        is SILSharedFilesEvent.PageLoadSucceeded -> finishPage(state, event.cursor, event.page)
        is SILSharedFilesEvent.PageLoadFailed -> failPage(state, event)
        is SILSharedFilesEvent.OpenStarted ->
            if (state.opening == null && state.items.any { it.actionIdentity == event.identity }) {
                state.copy(opening = event.identity)
            } else state
        is SILSharedFilesEvent.OpenFinished ->
            if (state.opening == event.identity) state.copy(opening = null) else state
        SILSharedFilesEvent.Cleared -> SILSharedFilesState()
    }

    fun present(state: SILSharedFilesState): SILSharedFilesPresentation {
        val normalizedQuery = searchable(state.query)
        val visibleItems = state.items
            .filter { matchesFilter(it.kind, state.filter) }
            .filter {
                // A whitespace-only query normalizes to empty and matches every item.
                normalizedQuery.isEmpty() || searchable(it.name).contains(normalizedQuery)
            }
            .sortedWith(itemComparator(state.sort))
        val sections = visibleItems
            .groupBy { it.sectionTitle.ifBlank { it.dateLabel.ifBlank { "الملفات" } } }
            .map { (title, items) -> SILSharedFilesSection(title, items) }
        val screen = screenState(state, normalizedQuery, visibleItems.isNotEmpty())
        val loadedCursor = state.pagination.page.oldestId
        // For example, with `oldestId` 120, `hasMore` true, no active load and 120 never
        // requested, this yields 120. After `PageLoadStarted(120)` it yields null until that load
        // fails.
        val nextCursor = loadedCursor.takeIf {
            state.pagination.page.hasMore &&
                it > 0L &&
                state.pagination.activeCursor == null &&
                it !in state.pagination.requestedCursors
        }
        return SILSharedFilesPresentation(
            sections = sections,
            totalCount = state.items.size,
            visibleCount = visibleItems.size,
            screenState = screen,
            canLoadMore = nextCursor != null,
            nextCursor = nextCursor,
            opening = state.opening,
        )
    }

    /** Classifies a file by its MIME type or its file extension. */
    fun classify(mimeType: String, name: String): SILSharedFileKind {
        val mime = mimeType.trim().lowercase(Locale.ROOT)
        // "Photo.JPG" gives "jpg", and a name with no dot gives "".
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when {
            // Branch order decides conflicts: mime "video/mp4" with the name "a.png" classifies as
            // IMAGE.
            mime.startsWith("image/") || extension in imageExtensions -> SILSharedFileKind.IMAGE
            mime.startsWith("video/") || extension in videoExtensions -> SILSharedFileKind.VIDEO
            mime.startsWith("audio/") || extension in audioExtensions -> SILSharedFileKind.AUDIO
            else -> SILSharedFileKind.DOCUMENT
        }
    }

    private fun beginPage(state: SILSharedFilesState, cursor: Long): SILSharedFilesState {
        require(cursor >= 0L) { "Page cursors must not be negative" }
        // A start while another load is active, or for a cursor already requested, leaves the
        // state unchanged.
        if (state.pagination.activeCursor != null || cursor in state.pagination.requestedCursors) return state
        return state.copy(
            status = if (state.items.isEmpty()) SILSharedFilesStatus.Loading else SILSharedFilesStatus.Refreshing,
            pagination = state.pagination.copy(
                activeCursor = cursor,
                requestedCursors = state.pagination.requestedCursors + cursor,
            )
        )
    }

    private fun finishPage(
        state: SILSharedFilesState,
        cursor: Long,
        page: SILSharedFilesPage,
    ): SILSharedFilesState {
        // Results for a cursor that is not the active one are dropped. The page replaces the
        // stored page metadata, while items change only through `StoreChanged`.
        if (state.pagination.activeCursor != cursor) return state
        return state.copy(
            status = SILSharedFilesStatus.Ready,
            pagination = state.pagination.copy(page = page, activeCursor = null)
        )
    }

    private fun failPage(
        state: SILSharedFilesState,
        event: SILSharedFilesEvent.PageLoadFailed,
    ): SILSharedFilesState {
        // Removing the cursor from the requested set lets the same cursor be started again as a
        // retry.
        if (state.pagination.activeCursor != event.cursor) return state
        return state.copy(
            status = SILSharedFilesStatus.Failure(
                message = event.message,
                offline = event.offline,
                retainContent = state.items.isNotEmpty(),
            ),
            pagination = state.pagination.copy(
                activeCursor = null,
                requestedCursors = state.pagination.requestedCursors - event.cursor,
            )
        )
    }

    private fun screenState(
        state: SILSharedFilesState,
        normalizedQuery: String,
        hasVisibleContent: Boolean,
    ): SILScreenState = when (val status = state.status) {
        SILSharedFilesStatus.Loading -> {
            // When items are already shown, `Loading` is presented as `Refreshing` instead of a
            // full-screen loader.
            if (state.items.isEmpty()) {
                SILScreenState.Loading("جارٍ تحميل الملفات…")
            } else SILScreenState.Refreshing
        }
        SILSharedFilesStatus.Refreshing -> SILScreenState.Refreshing
        is SILSharedFilesStatus.Failure -> {
            if (status.offline) {
                SILScreenState.Offline(status.message, retainContent = status.retainContent)
            } else {
                SILScreenState.Error(status.message, retainContent = status.retainContent)
            }
        }
        SILSharedFilesStatus.Idle, SILSharedFilesStatus.Ready -> {
            when {
                hasVisibleContent -> SILScreenState.Success
                // The message shows the trimmed original query, not the normalized one.
                normalizedQuery.isNotEmpty() -> SILScreenState.SearchEmpty(state.query.trim())
                else -> SILScreenState.Empty(
                    title = "لا توجد ملفات مشتركة",
                    description = "ستظهر هنا الملفات التي تتبادلانها في المحادثة",
                )
            }
        }
    }

    private fun distinctItems(items: List<SILSharedFileItem>): List<SILSharedFileItem> =
        items.associateBy { it.actionIdentity }.values.toList()

    private fun matchesFilter(kind: SILSharedFileKind, filter: SILSharedFilesFilter): Boolean =
        when (filter) {
            SILSharedFilesFilter.ALL -> true
            SILSharedFilesFilter.MEDIA ->
                kind == SILSharedFileKind.IMAGE || kind == SILSharedFileKind.VIDEO
            SILSharedFilesFilter.DOCUMENTS -> kind == SILSharedFileKind.DOCUMENT
            SILSharedFilesFilter.AUDIO -> kind == SILSharedFileKind.AUDIO
        }

    private fun itemComparator(sort: SILSharedFilesSort): Comparator<SILSharedFileItem> {
        // Ties on `order` fall back to the numeric message id, with non-numeric ids last, then to
        // the id string, then to the attachment index. For example, "9" sorts before "10" here,
        // although "10" is smaller as a string.
        val ascending = compareBy<SILSharedFileItem>(
            { it.order },
            { it.actionIdentity.messageId.toLongOrNull() ?: Long.MAX_VALUE },
            { it.actionIdentity.messageId },
            { it.actionIdentity.attachmentIndex },
        )
        // NEWEST reverses the entire chain, so non-numeric message ids come first.
        return if (sort == SILSharedFilesSort.NEWEST) ascending.reversed() else ascending
    }

    /** Trims, strips combining marks and lowercases text for accent-insensitive matching. */
    private fun searchable(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "heic")

    private val videoExtensions = setOf("mp4", "mov", "m4v", "webm")

    private val audioExtensions = setOf("m4a", "mp3", "wav", "aac", "ogg")
}
