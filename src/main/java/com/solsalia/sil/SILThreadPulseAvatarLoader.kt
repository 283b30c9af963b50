/*
 * Loads an avatar from a source string into an ImageView.
 */
package com.solsalia.sil

import android.widget.ImageView

fun interface SILThreadPulseAvatarLoader {
    fun load(source: String, target: ImageView)
}
