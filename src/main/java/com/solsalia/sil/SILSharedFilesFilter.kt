/*
 * Filter choices for the shared-files list, with ALL declared first.
 */
package com.solsalia.sil

enum class SILSharedFilesFilter {
    ALL,
    MEDIA,
    DOCUMENTS,
    AUDIO
}
