package com.solsalia.sil

/**
 * The icon drawn at the start of each settings row, one per SILSettingsItemId.
 */
enum class SILSettingsIcon(val drawableRes: Int) {
    DEVICES(R.drawable.sil_ic_devices_profile),
    BIOMETRIC(R.drawable.sil_ic_check_profile),
    ENCRYPTION(R.drawable.sil_ic_lock_profile),
    RETENTION(R.drawable.sil_ic_delete_story),
    ACCESSIBILITY(R.drawable.sil_ic_eye_profile),
    ACCOUNT(R.drawable.sil_ic_person),
}
