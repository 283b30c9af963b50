/*
 * Four states of message-key protection, each mapped to its own screen text.
 */
package com.solsalia.sil

enum class SILEncryptionRecoveryStatus {
    CHECKING,
    HEALTHY,
    MISSING_LOCAL_KEY,
    REVIEW,
}
