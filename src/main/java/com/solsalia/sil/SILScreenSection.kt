/*
 * Groups capsule rows under a section title; SILScreenModel checks their IDs.
 */
package com.solsalia.sil

data class SILScreenSection(
    val title: String,
    val rows: List<SILCapsuleRowModel>,
)
