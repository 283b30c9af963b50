/*
 * Immutable display data for the account screen, with default title and footer.
 */
package com.solsalia.sil

internal data class SILAccountManagementModel(
    val state: SILAccountManagementState = SILAccountManagementState.READY,
    val notice: String = "",
    val title: String = "إدارة الحساب",
    val footer: String = "لن يمكن استعادة الحساب أو الرسائل بعد الحذف."
)
