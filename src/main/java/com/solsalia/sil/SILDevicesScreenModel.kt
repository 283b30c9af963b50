/*
 * Immutable snapshot of the devices screen. Construction fails with IllegalArgumentException for a
 * busy action outside BUSY or for any blank request ID, and the derived flags are read from the
 * two lists.
 */
package com.solsalia.sil

data class SILDevicesScreenModel(
    val state: SILDevicesScreenState,
    val devices: List<SILLinkedDeviceMetadata> = emptyList(),
    val requests: List<SILPendingDeviceRequestMetadata> = emptyList(),
    val message: String = "",
    val busyAction: SILDevicesAction? = null,
) {
    init {
        require(state == SILDevicesScreenState.BUSY || busyAction == null) {
            "A busy action may only be retained by the busy presentation state"
        }
        require(requests.none { it.requestId.isBlank() }) {
            "Pending device requests require a non-blank opaque request ID"
        }
    }

    val hasContent: Boolean get() = devices.isNotEmpty() || requests.isNotEmpty()
    /**
     * Reset is offered only with at least two devices, so a single device gives false.
     */
    val canResetOthers: Boolean get() = devices.size > 1
}
