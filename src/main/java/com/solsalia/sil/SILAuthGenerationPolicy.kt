package com.solsalia.sil

/** Monotonic authentication generation selector with overflow reset. */
internal object SILAuthGenerationPolicy {
    /**
     * Wraps to 0 after Long.MAX_VALUE instead of going negative.
     */
    @JvmStatic
    fun next(current: Long): Long = if (current == Long.MAX_VALUE) 0L else current + 1L

    @JvmStatic
    fun matches(captured: Long, current: Long): Boolean = captured == current
}
