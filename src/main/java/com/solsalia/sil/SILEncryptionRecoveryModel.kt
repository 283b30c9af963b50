/*
 * Everything the recovery screen shows: the status, a hero block, two info rows, note and footer
 * text, and a resetBusy flag that defaults to false.
 */
package com.solsalia.sil

public data class SILEncryptionRecoveryModel(
    public val status: SILEncryptionRecoveryStatus,
    public val hero: SILEncryptionStatusHero,
    public val e2ee: SILEncryptionInfoRow,
    public val localKey: SILEncryptionInfoRow,
    public val note: String,
    public val footer: String,
    public val resetBusy: Boolean = false
)
