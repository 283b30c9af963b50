/*
 * Single-method callback taking each SILDevicesAction, so a lambda can implement it.
 */
package com.solsalia.sil

fun interface SILDevicesActionListener {
    fun onAction(action: SILDevicesAction)
}
