/*
 * Holds the text fields shown for the user's own profile.
 */
package com.solsalia.sil

internal data class SILOwnProfileModel(
    val title: String,
    val subtitle: String,
    val name: String,
    val phone: String,
    val bio: String,
    val avatarUrl: String,
)
