/*
 * Builds a SILDevicesScreenModel from a JSON object by reading a devices array, a requests array,
 * a state string and a message. Each array is read in order, entries that are not objects are
 * skipped, and reading stops at the array's cap. Missing keys fall back to defaults instead of
 * throwing.
 */
package com.solsalia.sil

import kotlin.jvm.JvmStatic
import org.json.JSONObject

object SILDevicesJsonAdapter {
    @JvmStatic
    fun fromJson(source: JSONObject): SILDevicesScreenModel {
        val devices = mutableListOf<SILLinkedDeviceMetadata>()
        source.optJSONArray("devices")?.let { items ->
            for (index in 0 until items.length()) {
                // At most two devices are kept, so any later device objects are ignored.
                if (devices.size >= 2) {
                    break
                }
                val item = items.optJSONObject(index) ?: continue
                devices += SILLinkedDeviceMetadata(
                    label = item.optString("label", "جهاز صِل"),
                    slot = if (item.optString("slot", "") == "primary") {
                        SILDeviceSlot.PRIMARY
                    } else {
                        SILDeviceSlot.SECONDARY
                    },
                    isCurrent = item.optBoolean("is_current", false)
                )
            }
        }

        val requests = mutableListOf<SILPendingDeviceRequestMetadata>()
        source.optJSONArray("requests")?.let { items ->
            for (index in 0 until items.length()) {
                // The cap of 20 counts only accepted requests, so skipped items do not use it up.
                if (requests.size >= 20) {
                    break
                }
                val item = items.optJSONObject(index) ?: continue
                val requestId = item.optString("request_id", "").trim()
                // A blank or missing request_id drops the entry, so every kept request has a
                // non-empty trimmed id.
                if (requestId.isEmpty()) {
                    continue
                }
                requests += SILPendingDeviceRequestMetadata(
                    requestId = requestId,
                    label = item.optString("label", "جهاز جديد")
                )
            }
        }

        // A missing state means content, while an unrecognised value becomes ERROR.
        val state = when (source.optString("state", "content")) {
            "loading" -> SILDevicesScreenState.LOADING
            "empty" -> SILDevicesScreenState.EMPTY
            "busy" -> SILDevicesScreenState.BUSY
            "error" -> SILDevicesScreenState.ERROR
            "content" -> SILDevicesScreenState.CONTENT
            else -> SILDevicesScreenState.ERROR
        }
        return SILDevicesScreenModel(
            state = state,
            devices = devices,
            requests = requests,
            message = source.optString("message", "")
        )
    }
}
