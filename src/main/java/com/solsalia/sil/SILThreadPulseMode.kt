/*
 * Conversation kind; the JSON adapter picks GROUP only for a mode of "group".
 */
package com.solsalia.sil

enum class SILThreadPulseMode { DIRECT, GROUP }
