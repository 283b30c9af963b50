/*
 * Names each recognised settings row and the id string that matches it in incoming JSON.
 */
package com.solsalia.sil

enum class SILSettingsItemId(val wireId: String) {
    DEVICES("devices"),
    BIOMETRIC("native_biometric"),
    ENCRYPTION("encryption-status"),
    RETENTION("default_retention_days"),
    ACCESSIBILITY("native_accessibility"),
    ACCOUNT("account-management"),
}
