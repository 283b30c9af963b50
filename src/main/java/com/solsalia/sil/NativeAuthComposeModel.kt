/*
 * Immutable screen snapshot rebuilt by NativeAuth.update; the defaults give an idle login form.
 */
package com.solsalia.sil

data class NativeAuthComposeModel(
    val mode: String = "login",
    val approvalWaiting: Boolean = false,
    val busy: Boolean = false,
    val notice: String = "",
    val noticeError: Boolean = false,
    val reference: String = "",
    val recoveryState: String = "",
)
