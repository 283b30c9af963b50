/*
 * Gives each settings item id its own icon, and sets the name of the JVM class Java callers see.
 */
@file:JvmName("SILSettingsModelsKt")

package com.solsalia.sil

/**
 * The when has no else branch, so a new id without an icon here stops the build.
 */
val SILSettingsItemId.icon: SILSettingsIcon
    get() = when (this) {
        SILSettingsItemId.DEVICES -> SILSettingsIcon.DEVICES
        SILSettingsItemId.BIOMETRIC -> SILSettingsIcon.BIOMETRIC
        SILSettingsItemId.ENCRYPTION -> SILSettingsIcon.ENCRYPTION
        SILSettingsItemId.RETENTION -> SILSettingsIcon.RETENTION
        SILSettingsItemId.ACCESSIBILITY -> SILSettingsIcon.ACCESSIBILITY
        SILSettingsItemId.ACCOUNT -> SILSettingsIcon.ACCOUNT
    }
