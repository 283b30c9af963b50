/*
 * Receives each SILThreadPulseAction; a lambda can implement it.
 */
package com.solsalia.sil

fun interface SILThreadPulseActionListener {
    fun onAction(action: SILThreadPulseAction)
}
