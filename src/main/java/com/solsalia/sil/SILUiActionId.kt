/*
 * Wraps a UI action identifier that from() accepts only when nonblank, at most 160 characters and
 * free of whitespace; anything else throws IllegalArgumentException.
 */
package com.solsalia.sil

@JvmInline
value class SILUiActionId private constructor(val value: String) {
    companion object {
        fun from(value: String): SILUiActionId {
            require(value.isNotBlank()) { "Action IDs must not be blank" }
            require(value.length <= 160) { "Action IDs must remain bounded" }
            require(value.none { it.isWhitespace() }) { "Action IDs must not contain whitespace" }
            return SILUiActionId(value)
        }
    }
}
