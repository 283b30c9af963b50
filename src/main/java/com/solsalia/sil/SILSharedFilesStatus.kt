/*
 * Closed set of load states: four singletons plus Failure, which carries a message and flags for
 * offline and for keeping content.
 */
package com.solsalia.sil

sealed interface SILSharedFilesStatus {
    data object Idle : SILSharedFilesStatus

    data object Loading : SILSharedFilesStatus

    data object Refreshing : SILSharedFilesStatus

    data object Ready : SILSharedFilesStatus

    data class Failure(
        val message: String,
        val offline: Boolean = false,
        val retainContent: Boolean = false,
    ) : SILSharedFilesStatus {
        /**
         * Construction throws IllegalArgumentException for an empty or whitespace-only message.
         */
        init {
            require(message.isNotBlank()) { "A failure message is required" }
        }
    }
}
