/*
 * Holds the elapsed recording time against a positive cap of 60 seconds by default. Construction
 * throws if elapsed is outside 0..maximum.
 */
package com.solsalia.sil

data class SILThreadPulseRecording(
    val elapsedMs: Long,
    val maximumMs: Long = 60_000L
) {
    init {
        require(maximumMs > 0) { "Recording duration must be positive" }
        require(elapsedMs in 0..maximumMs) { "Recording elapsed time must remain bounded" }
    }

    val remainingMs: Long
        get() = maximumMs - elapsedMs
}
