/*
 * Screen states; BUSY disables controls and ERROR styles the notice.
 */
package com.solsalia.sil

internal enum class SILAccountManagementState { READY, BUSY, ERROR }
