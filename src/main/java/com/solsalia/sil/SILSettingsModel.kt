/*
 * Holds the settings screen content and throws on construction unless its items carry each
 * settings id exactly once.
 */
package com.solsalia.sil

data class SILSettingsModel(
    val title: String = "الإعدادات",
    val subtitle: String = "",
    val sections: List<SILSettingsSectionModel>,
    val query: String = "",
) {
    init {
        // The model must contain every approved settings item exactly once.
        val ids = sections.flatMap { it.items }.map { it.id }
        // Checking size against set size catches duplicates that the set comparison below cannot
        // see.
        require(ids.size == ids.toSet().size) { "Settings items must be unique" }
        require(ids.toSet() == SILSettingsItemId.entries.toSet()) {
            "Only the complete approved settings allowlist may enter the UI model"
        }
    }
}
