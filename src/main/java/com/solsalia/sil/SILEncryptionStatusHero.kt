/*
 * Holds the text and tone for the recovery screen's top status block.
 */
package com.solsalia.sil

data class SILEncryptionStatusHero(
    val title: String,
    val subtitle: String,
    val badge: String,
    val tone: SILEncryptionTone,
)
