/*
 * Presentation states of the devices screen, which acceptsAction uses to decide which actions
 * pass.
 */
package com.solsalia.sil

enum class SILDevicesScreenState {
    LOADING,
    EMPTY,
    ERROR,
    CONTENT,
    BUSY,
}
