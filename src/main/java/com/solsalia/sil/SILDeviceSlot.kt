package com.solsalia.sil

/**
 * Marks whether a linked device holds the primary or secondary slot.
 */
enum class SILDeviceSlot {
    PRIMARY,
    SECONDARY
}
