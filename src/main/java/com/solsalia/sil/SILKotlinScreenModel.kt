/*
 * Decides whether a screen state may show its section rows below the status.
 */
package com.solsalia.sil

internal fun SILScreenState.mayShowCachedContent(): Boolean = when (this) {
    is SILScreenState.Success,
    is SILScreenState.Refreshing -> true
    is SILScreenState.Error -> retainContent
    is SILScreenState.Offline -> retainContent
    else -> false
}
