/*
 * Holds one voice note's playback state, rejecting negative or out-of-range values, and derives
 * the time and fraction still to play.
 */
package com.solsalia.sil

data class SILThreadPulseVoicePlayback(
    val durationMs: Long,
    val positionMs: Long = 0L,
    val playing: Boolean = false,
    val loading: Boolean = false
) {
    init {
        require(durationMs >= 0L) { "Voice duration must not be negative" }
        require(positionMs >= 0L) { "Voice position must not be negative" }
        require(durationMs == 0L || positionMs <= durationMs) {
            "Voice position must remain within duration"
        }
    }

    val remainingMs: Long
        get() = (durationMs - positionMs).coerceAtLeast(0L)

    val remainingFraction: Float
        get() = if (durationMs > 0L) {
            (remainingMs.toDouble() / durationMs.toDouble()).toFloat().coerceIn(0f, 1f)
        } else {
            // Zero duration, which also lets any non-negative position pass validation, counts as
            // fully remaining, so the ring draws full.
            1f
        }
}
