/*
 * Receives profile screen actions with the entered name and bio, plus avatar image targets.
 */
package com.solsalia.sil

import android.widget.ImageView

internal interface SILProfileScreenListener {
    fun onAction(id: String, displayName: String, bio: String)
    fun onAvatarTarget(source: String, target: ImageView)
}
