/*
 * Defines the closed set of states a screen can be in: loading, refreshing, busy, success, empty
 * results, empty search results, offline and error. Because the interface is sealed, a `when` over
 * it can cover every case without an else branch.
 */
package com.solsalia.sil

sealed interface SILScreenState {
    data class Loading(val message: String = "جارٍ التحميل") : SILScreenState
    data object Refreshing : SILScreenState
    data class Busy(val message: String) : SILScreenState
    data object Success : SILScreenState
    data class SearchEmpty(
        val query: String = "",
        val clearAction: SILScreenAction? = null,
    ) : SILScreenState
    data class Empty(
        val title: String = "لا توجد نتائج",
        val description: String = "",
        val action: SILScreenAction? = null,
    ) : SILScreenState
    data class Offline(
        val message: String,
        val retryAction: SILScreenAction? = null,
        val retainContent: Boolean = false,
    ) : SILScreenState
    /**
     * Error has the same fields as Offline and differs from it only by type.
     */
    data class Error(
        val message: String,
        val retryAction: SILScreenAction? = null,
        val retainContent: Boolean = false,
    ) : SILScreenState
}
