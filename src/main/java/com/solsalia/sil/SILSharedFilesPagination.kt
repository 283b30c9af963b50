/*
 * Paging state made of the last page, the active cursor and the cursors already requested;
 * construction rejects negative cursors.
 */
package com.solsalia.sil

data class SILSharedFilesPagination(
    val page: SILSharedFilesPage = SILSharedFilesPage(),
    val activeCursor: Long? = null,
    val requestedCursors: Set<Long> = emptySet()
) {
    init {
        require(activeCursor == null || activeCursor >= 0) {
            "An active cursor must not be negative"
        }
        // An empty set passes, because all() is true when there are no elements.
        require(requestedCursors.all { it >= 0 }) {
            "Requested cursors must not be negative"
        }
    }
}
