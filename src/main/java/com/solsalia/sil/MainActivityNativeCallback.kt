/*
 * Turns the native client's completion into a call to MainActivity.handleNativeTurn, passing the
 * turn token and timing values fixed at construction along with the result.
 */
package com.solsalia.sil

import org.json.JSONObject

internal class MainActivityNativeCallback(
    private val activity: MainActivity,
    private val token: Long,
    private val startedAt: Long,
    private val firstTokenAt: Long,
    private val callback: MainActivity.NativeTurnCallback
) : SILNativeAPIClient.NativeCallback {
    override fun complete(payload: JSONObject?, error: String?, status: Int) {
        MainActivity.handleNativeTurn(activity, token, startedAt, firstTokenAt, callback, payload, error, status)
    }
}
