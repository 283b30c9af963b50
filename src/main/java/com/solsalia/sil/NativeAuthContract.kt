/*
 * Validates screen modes and builds the JSON payloads that go with auth actions. The text helpers
 * turn null input into an empty string, and only trimmedValue strips whitespace.
 */
package com.solsalia.sil

import org.json.JSONObject

object NativeAuthContract {
    private val modes: Set<String> = setOf(
        "login",
        "register",
        "recovery-request",
        "recovery-code",
        "recovery-password",
    )

    /**
     * Any value outside the five listed modes, an empty one included, maps to login.
     */
    fun validMode(value: String): String {
        return if (value in modes) value else "login"
    }

    fun trimmedValue(value: CharSequence?): String {
        return value?.toString()?.trim().orEmpty()
    }

    fun rawValue(value: CharSequence?): String {
        return value?.toString().orEmpty()
    }

    fun loginPayload(identifier: String, password: String): JSONObject {
        return JSONObject()
            .put("identifier", identifier)
            .put("password", password)
    }

    fun registerPayload(
        number: String,
        password: String,
        confirmation: String,
        terms: Boolean,
    ): JSONObject {
        // The terms flag is sent as the string 1 or 0, not as a JSON boolean.
        return JSONObject()
            .put("customer_number", number)
            .put("password", password)
            .put("password_confirm", confirmation)
            .put("terms", if (terms) "1" else "0")
    }

    fun recoveryPasswordPayload(password: String, confirmation: String): JSONObject {
        return JSONObject()
            .put("password", password)
            .put("password_confirm", confirmation)
    }
}
