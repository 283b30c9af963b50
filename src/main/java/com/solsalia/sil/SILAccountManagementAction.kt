/*
 * User actions the account management screen reports: back, logout, delete.
 */
package com.solsalia.sil

sealed interface SILAccountManagementAction {
    data object Back : SILAccountManagementAction
    data object RequestLogout : SILAccountManagementAction
    data object RequestDelete : SILAccountManagementAction
}
