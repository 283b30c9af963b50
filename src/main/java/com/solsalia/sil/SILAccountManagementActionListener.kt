/*
 * Single-method listener through which the account screen reports each action.
 */
package com.solsalia.sil

internal fun interface SILAccountManagementActionListener {
    fun onAction(action: SILAccountManagementAction)
}
