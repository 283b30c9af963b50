/*
 * Bundles a screen's title and subtitle with the shared-files state it shows.
 */
package com.solsalia.sil

internal data class SILSharedFilesScreenModel(
    val title: String,
    val subtitle: String,
    val state: SILSharedFilesState,
)
