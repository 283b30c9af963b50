/*
 * Trims the name and bio, then reports the first validation failure.
 */
package com.solsalia.sil

/** Client-side validation of the profile input. */
internal data class SILProfileDraft(val displayName: String, val bio: String) {
    fun normalized() = copy(displayName = displayName.trim(), bio = bio.trim())
    /**
     * Checks run on the trimmed copy and the first failure wins, so "  A " trims to length 1 and
     * fails the 2..40 range. A null result means the draft is valid.
     */
    fun validationMessage(): String? {
        val value = normalized()
        val length = value.displayName.length
        return when {
            length == 0 -> "اكتب اسم العرض"
            length !in 2..40 -> "يجب أن يكون الاسم بين حرفين و40 حرفًا"
            value.bio.length > 140 -> "النبذة طويلة جدًا"
            else -> null
        }
    }
}
