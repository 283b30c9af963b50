/*
 * One labelled row of encryption details, holding an id, title, subtitle and value text.
 */
package com.solsalia.sil

data class SILEncryptionInfoRow(
    public val id: String,
    public val title: String,
    public val subtitle: String,
    public val value: String
)
