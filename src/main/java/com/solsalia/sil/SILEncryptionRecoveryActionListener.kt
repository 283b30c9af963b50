/*
 * Single-method callback that receives each chosen recovery action and can be written as a lambda.
 */
package com.solsalia.sil

public fun interface SILEncryptionRecoveryActionListener {
    public fun onAction(action: SILEncryptionRecoveryAction)
}
