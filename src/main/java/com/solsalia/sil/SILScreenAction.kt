/*
 * Pairs an action ID with a destructive flag and a non-blank label of at most 160 characters.
 */
package com.solsalia.sil

data class SILScreenAction(
    val id: SILUiActionId,
    val label: String,
    val destructive: Boolean = false,
) {
    init {
        require(label.isNotBlank()) { "Action labels must not be blank" }
        require(label.length <= 160) { "Action labels must remain bounded" }
    }
}
