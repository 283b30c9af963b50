/*
 * Callback interface through which a named string action reaches its listener.
 */
package com.solsalia.sil

interface SILCallPulseActionListener {
    fun onAction(action: String)
}
