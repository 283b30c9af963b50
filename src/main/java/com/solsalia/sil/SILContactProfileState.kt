/*
 * Lists the three phases a contact profile screen can be in.
 */
package com.solsalia.sil

enum class SILContactProfileState {
    LOADING,
    CONTENT,
    ERROR
}
