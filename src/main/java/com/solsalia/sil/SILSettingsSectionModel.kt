package com.solsalia.sil

/**
 * One titled group of settings rows; the reducer copies it with only the matching items.
 */
data class SILSettingsSectionModel(
    val title: String,
    val items: List<SILSettingsItem>,
)
