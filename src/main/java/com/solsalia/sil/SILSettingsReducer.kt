/*
 * Filters settings sections by a search query, ignoring case and diacritics. A section whose title
 * matches keeps all its items, otherwise only matching items remain, and sections left empty are
 * dropped.
 */
package com.solsalia.sil

import java.text.Normalizer

object SILSettingsReducer {
    fun filter(model: SILSettingsModel, query: String): List<SILSettingsSectionModel> {
        val needle = query.searchable()
        // A blank or whitespace-only query returns the sections unchanged.
        if (needle.isEmpty()) return model.sections
        return model.sections.mapNotNull { section ->
            val sectionMatches = section.title.searchable().contains(needle)
            // Items also match on their shown value, so searching the enabled word finds every
            // toggle that is on.
            val items = if (sectionMatches) section.items else section.items.filter { item ->
                listOf(item.title, item.subtitle, item.displayValue())
                    .any { value -> value.searchable().contains(needle) }
            }
            items.takeIf { it.isNotEmpty() }?.let { section.copy(items = it) }
        }
    }

    private fun SILSettingsItem.displayValue(): String = when (this) {
        is SILSettingsItem.Action -> badge
        is SILSettingsItem.Toggle -> if (enabled) "مفعّل" else "متوقف"
        is SILSettingsItem.Retention -> selected.label
    }

    // Strips combining marks (diacritics) and lowercases so matching ignores them.
    private fun String.searchable(): String = Normalizer.normalize(trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase()
}
