/*
 * Holds profile editor state: the displayed text fields, a busy flag and a notice message.
 */
package com.solsalia.sil

internal data class SILProfileEditModel(
    val title: String,
    val subtitle: String,
    val name: String,
    val bio: String,
    val avatarUrl: String,
    val busy: Boolean,
    val notice: String,
)
