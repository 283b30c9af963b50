/*
 * Lists the reasons a call can end, stored in terminalReason.
 */
package com.solsalia.sil

enum class SILCallTerminalReason {
    ENDED, REJECTED, MISSED, CANCELLED, ANSWERED_ELSEWHERE, AUTH_EXPIRED,
    PERMISSION_DENIED, BACKGROUNDED, BLOCKED, FAILED
}
