/*
 * Holds every auth form's field values as Compose state, apart from the model, so that
 * NativeAuth.update never wipes typed input. clearLoginSecrets blanks only the login password.
 * clearAllSecrets also blanks the other passwords, the recovery code and the terms box, while
 * identifiers and numbers remain.
 */
package com.solsalia.sil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NativeAuthComposeInputState {
    var identifier by mutableStateOf("")
    var loginPassword by mutableStateOf("")
    var registerNumber by mutableStateOf("")
    var registerPassword by mutableStateOf("")
    var registerConfirmation by mutableStateOf("")
    var recoveryNumber by mutableStateOf("")
    var recoveryCode by mutableStateOf("")
    var recoveryPassword by mutableStateOf("")
    var recoveryConfirmation by mutableStateOf("")
    var termsAccepted by mutableStateOf(false)

    fun clearLoginSecrets() {
        loginPassword = ""
    }

    fun clearAllSecrets() {
        loginPassword = ""
        registerPassword = ""
        registerConfirmation = ""
        recoveryPassword = ""
        recoveryConfirmation = ""
        recoveryCode = ""
        termsAccepted = false
    }
}
