/*
 * Single-method callback that receives UI action identifiers, usable as a lambda.
 */
package com.solsalia.sil

fun interface SILUiActionDispatcher {
    fun dispatch(actionId: SILUiActionId)
}
