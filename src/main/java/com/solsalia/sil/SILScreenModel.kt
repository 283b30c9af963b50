/*
 * Holds a screen's title, subtitle, state and sections, and validates them on construction.
 */
package com.solsalia.sil

data class SILScreenModel(
    val title: String,
    val subtitle: String = "",
    val state: SILScreenState,
    val sections: List<SILScreenSection> = emptyList(),
) {
    init {
        require(title.isNotBlank()) { "A screen title is required" }
        // Rows from all sections are pooled, so an ID repeated across two different sections also
        // fails.
        val identifiers = sections.flatMap { it.rows }.map { it.id }
        require(identifiers.none(String::isBlank)) { "Row IDs must not be blank" }
        require(identifiers.size == identifiers.toSet().size) { "Row IDs must be unique within a screen" }
    }
}
