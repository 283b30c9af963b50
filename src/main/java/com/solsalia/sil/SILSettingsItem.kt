/*
 * Defines a closed set of settings row shapes that share an id, title and subtitle, so a `when`
 * over them can cover every variant.
 */
package com.solsalia.sil

/** Common data contract for Android settings rows. */
sealed interface SILSettingsItem {
    val id: SILSettingsItemId
    val title: String
    val subtitle: String

    data class Action(
        override val id: SILSettingsItemId,
        override val title: String,
        override val subtitle: String,
        val badge: String = "",
    ) : SILSettingsItem

    data class Toggle(
        override val id: SILSettingsItemId,
        override val title: String,
        override val subtitle: String,
        val enabled: Boolean,
        val available: Boolean = true,
    ) : SILSettingsItem

    /**
     * Unlike the other variants, only the selected option is required here; the id defaults to
     * RETENTION, and the Arabic title and subtitle are fixed defaults.
     */
    data class Retention(
        val selected: SILRetentionOption,
        override val id: SILSettingsItemId = SILSettingsItemId.RETENTION,
        override val title: String = "الحذف الافتراضي",
        override val subtitle: String = "يطبّق على المحادثات الجديدة",
    ) : SILSettingsItem
}
