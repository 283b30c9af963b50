package com.solsalia.sil

/**
 * Receives the id of the tapped settings row. A fun interface, so a Kotlin lambda can be passed.
 */
fun interface SILSettingsScreenListener {
    fun onAction(id: SILSettingsItemId)
}
