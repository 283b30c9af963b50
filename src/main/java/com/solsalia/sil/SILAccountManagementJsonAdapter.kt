/*
 * Builds the screen model from JSON or raw values: a missing state means ready, any unrecognised
 * state becomes ERROR, and notice falls back to subtitle, then empty.
 */
package com.solsalia.sil

import org.json.JSONObject

internal object SILAccountManagementJsonAdapter {
    @JvmStatic
    fun fromJson(source: JSONObject) = fromValues(
        source.optString("state", "ready"),
        source.optString("notice", source.optString("subtitle", ""))
    )

    fun fromValues(stateValue: String, notice: String = ""): SILAccountManagementModel {
        val state = when (stateValue) {
            "ready" -> SILAccountManagementState.READY
            "busy" -> SILAccountManagementState.BUSY
            else -> SILAccountManagementState.ERROR
        }
        // The notice is trimmed, then cut to at most 240 characters.
        return SILAccountManagementModel(
            state = state,
            notice = notice.trim().take(240)
        )
    }
}
