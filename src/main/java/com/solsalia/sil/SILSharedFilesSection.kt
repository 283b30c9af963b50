/*
 * Groups shared-file items under one heading title; the item list may be empty.
 */
package com.solsalia.sil

data class SILSharedFilesSection(
    val title: String,
    val items: List<SILSharedFileItem>,
)
