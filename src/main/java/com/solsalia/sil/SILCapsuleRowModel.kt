/*
 * Immutable data for one row: id and title are required, while subtitle and value default to
 * empty, direction to NATURAL, and action to null.
 */
package com.solsalia.sil

data class SILCapsuleRowModel(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val value: String = "",
    val valueDirection: SILTextDirection = SILTextDirection.NATURAL,
    val action: SILScreenAction? = null,
)
