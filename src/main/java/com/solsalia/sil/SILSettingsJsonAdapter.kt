/*
 * Turns settings JSON into a SILSettingsModel in two steps. fromJson indexes recognised rows by id
 * and reads each into a Row, defaulting any missing fields. fromRows then picks the rows it needs
 * and passes their values to SILSettingsModels.approved, substituting fallback texts for absent or
 * blank ones.
 */
package com.solsalia.sil

import kotlin.jvm.JvmStatic
import org.json.JSONObject

/** Adapts the Settings JSON into typed Android view rows. */
object SILSettingsJsonAdapter {
    data class Row(
        val subtitle: String = "",
        val display: String = "",
        val value: String = "",
        val enabled: Boolean = false,
        val available: Boolean = true,
    )

    @JvmStatic
    fun fromJson(source: JSONObject): SILSettingsModel {
        val rows = rowsById(source).mapValues { (_, row) ->
            Row(
                subtitle = row.optString("subtitle", ""),
                display = row.optString("display", ""),
                value = row.optString("value", ""),
                enabled = row.optBoolean("enabled", false),
                available = row.optBoolean("available", true),
            )
        }
        return fromRows(rows, source.optString("subtitle", ""), source.optString("query", ""))
    }

    fun fromRows(rows: Map<String, Row>, subtitle: String = "", query: String = ""): SILSettingsModel {
        val devices = rows[SILSettingsItemId.DEVICES.wireId]
        val biometric = rows[SILSettingsItemId.BIOMETRIC.wireId]
        val encryption = rows[SILSettingsItemId.ENCRYPTION.wireId]
        val retention = rows[SILSettingsItemId.RETENTION.wireId]
        val accessibility = rows[SILSettingsItemId.ACCESSIBILITY.wireId]
        return SILSettingsModels.approved(
            devicesSubtitle = safe(devices?.subtitle, "جارٍ التحقق من الأجهزة…"),
            devicesBadge = bounded(devices?.display),
            biometricEnabled = biometric?.enabled == true,
            biometricAvailable = biometric?.available != false,
            encryptionSubtitle = safe(encryption?.subtitle, "جارٍ التحقق من حماية الرسائل"),
            encryptionBadge = safe(encryption?.display, "تحقق"),
            retention = SILRetentionOption.fromDays(retention?.value?.toIntOrNull() ?: 0),
            accessibilityEnabled = accessibility?.enabled == true,
            subtitle = bounded(subtitle),
            query = query.take(120),
        )
    }

    private fun rowsById(source: JSONObject): Map<String, JSONObject> {
        val output = mutableMapOf<String, JSONObject>()
        val sections = source.optJSONArray("sections") ?: return output
        for (s in 0 until sections.length()) {
            // A section that is not an object, or that has no rows array, is skipped rather than
            // failing.
            val rows = sections.optJSONObject(s)?.optJSONArray("rows") ?: continue
            for (r in 0 until rows.length()) {
                val row = rows.optJSONObject(r) ?: continue
                val id = row.optString("id", "")
                // Rows with unknown ids are dropped, and a later row with a repeated id replaces
                // the earlier one, even across sections.
                if (SILSettingsItemId.entries.any { it.wireId == id }) output[id] = row
            }
        }
        return output
    }

    /**
     * The fallback applies only when the trimmed, capped text is blank, so "  " yields the
     * fallback.
     */
    private fun safe(value: String?, fallback: String): String = bounded(value).ifBlank { fallback }
    private fun bounded(value: String?): String = value.orEmpty().trim().take(240)
}
