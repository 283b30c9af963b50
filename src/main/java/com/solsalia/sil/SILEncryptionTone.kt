/*
 * Defines three encryption tones: healthy, needing review, and danger.
 */
package com.solsalia.sil

enum class SILEncryptionTone {
    HEALTHY,
    REVIEW,
    DANGER,
}
