/*
 * Holds one page's hasMore flag and its non-negative oldest cursor.
 */
package com.solsalia.sil

data class SILSharedFilesPage(
    val hasMore: Boolean = false,
    val oldestId: Long = 0
) {
    init {
        require(oldestId >= 0) { "The oldest message cursor must not be negative" }
    }
}
