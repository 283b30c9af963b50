package com.solsalia.sil

/**
 * Serializes authentication boundaries.
 *
 * Successful in-flight work may commit only when the authentication epoch still matches the
 * value captured before the request.
 */
internal class SILAuthorizationEpoch(initial: Long = 0L) {
    private var value = initial

    @Synchronized
    fun capture(): Long = value

    @Synchronized
    fun isCurrent(captured: Long): Boolean = captured == value

    @Synchronized
    fun advance(): Long {
        // After Long.MAX_VALUE the value wraps to 0.
        value = if (value == Long.MAX_VALUE) 0L else value + 1L
        return value
    }

    /**
     * Reset moves forward rather than back to the initial value, so earlier captures stop
     * matching.
     */
    @Synchronized
    fun reset(): Long = advance()
}
