/*
 * Closed set of devices screen actions; approve and reject name a request by id.
 */
package com.solsalia.sil

sealed interface SILDevicesAction {
    data object Back : SILDevicesAction

    data object ResetOthers : SILDevicesAction

    data object Retry : SILDevicesAction

    data class Approve(val requestId: String) : SILDevicesAction

    data class Reject(val requestId: String) : SILDevicesAction
}
