/*
 * Callback receiving the validated, trimmed delete phrase and the untrimmed password.
 */
package com.solsalia.sil

internal fun interface SILAccountDeleteResult {
    fun onSubmit(confirmation: String, password: String)
}
