/*
 * Load outcomes that SILThreadPulseLoadPolicy.state turns into screen states.
 */
package com.solsalia.sil

enum class SILThreadPulseLoadSignal { LOADING, READY, OFFLINE, ERROR }
