/*
 * Data class for one linked device, equal when all fields match.
 */
package com.solsalia.sil

data class SILLinkedDeviceMetadata(
    val label: String,
    val slot: SILDeviceSlot,
    val isCurrent: Boolean,
)
