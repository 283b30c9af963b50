/*
 * Reports a follow action's outcome as a success flag and a followed flag.
 */
package com.solsalia.sil

fun interface SILStoriesFollowCallback {
    fun complete(success: Boolean, followed: Boolean)
}
