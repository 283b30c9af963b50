/*
 * Single-method callback reporting whether a story deletion succeeded; it can be written as a
 * lambda.
 */
package com.solsalia.sil

internal fun interface SILStoriesDeleteCallback {
    fun complete(success: Boolean)
}
