/*
 * Pairs a yes-or-no retry choice with an attempt count.
 */
package com.solsalia.sil

data class SILCallRetryDecision(val retry: Boolean, val attempt: Int)
