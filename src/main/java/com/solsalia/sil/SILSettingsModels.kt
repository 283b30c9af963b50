/*
 * Builds the single approved settings model with four fixed sections: protection and devices,
 * conversations, accessibility and account. Callers vary only texts, badges, toggle states, the
 * retention choice and the query, while the set of items is fixed.
 */
package com.solsalia.sil

object SILSettingsModels {
    /**
     * When biometricAvailable is false, the biometric subtitle switches to its alternate text, and
     * the same flag is passed as the toggle's last argument.
     */
    fun approved(
        devicesSubtitle: String = "جارٍ التحقق من الأجهزة…",
        devicesBadge: String = "",
        biometricEnabled: Boolean = false,
        biometricAvailable: Boolean = true,
        encryptionSubtitle: String = "جارٍ التحقق من حماية الرسائل",
        encryptionBadge: String = "تحقق",
        retention: SILRetentionOption = SILRetentionOption.NONE,
        accessibilityEnabled: Boolean = false,
        subtitle: String = "",
        query: String = "",
    ): SILSettingsModel {
        // Queries longer than 120 characters are cut, so a 150-character query keeps its first
        // 120, and shorter ones pass unchanged.
        val boundedQuery = query.take(120)
        return SILSettingsModel(subtitle = subtitle, query = boundedQuery, sections = listOf(
            SILSettingsSectionModel("الحماية والأجهزة", listOf(
                SILSettingsItem.Action(SILSettingsItemId.DEVICES, "الأجهزة المرتبطة", devicesSubtitle, devicesBadge),
                SILSettingsItem.Toggle(SILSettingsItemId.BIOMETRIC, "قفل صِل",
                    if (biometricAvailable) "استخدام بصمة الجهاز لفتح التطبيق" else "أضف بصمة في إعدادات الجهاز أولًا",
                    biometricEnabled, biometricAvailable),
                SILSettingsItem.Action(SILSettingsItemId.ENCRYPTION, "التشفير والاستعادة",
                    encryptionSubtitle, encryptionBadge),
            )),
            SILSettingsSectionModel("المحادثات", listOf(SILSettingsItem.Retention(retention))),
            SILSettingsSectionModel("إمكانية الوصول", listOf(
                SILSettingsItem.Toggle(SILSettingsItemId.ACCESSIBILITY, "دعم TalkBack داخل صِل",
                    "لا يغيّر إعداد TalkBack في جهازك", accessibilityEnabled))),
            SILSettingsSectionModel("الحساب", listOf(
                SILSettingsItem.Action(SILSettingsItemId.ACCOUNT, "إدارة الحساب", "تسجيل الخروج أو حذف الحساب نهائيًا"))),
        ))
    }
}
