/*
 * Shared dp constants for touch target, capsule radius, maximum content width, and a spacing scale
 * from 4 to 24 dp.
 */
package com.solsalia.sil

import androidx.compose.ui.unit.dp

object SILComposeTokens {
    val TouchTarget = 48.dp
    val CapsuleRadius = 24.dp
    val ContentMaxWidth = 720.dp
    val SpaceXs = 4.dp
    val SpaceS = 8.dp
    val SpaceM = 12.dp
    val SpaceL = 16.dp
    val SpaceXl = 24.dp
}
