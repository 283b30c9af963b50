/*
 * Closed set of recovery-screen actions, so a when over them can be exhaustive without an else
 * branch.
 */
package com.solsalia.sil

public sealed interface SILEncryptionRecoveryAction {
    public data object Back : SILEncryptionRecoveryAction
    public data object OpenDevices : SILEncryptionRecoveryAction
    public data object StartNewEncryption : SILEncryptionRecoveryAction
}
