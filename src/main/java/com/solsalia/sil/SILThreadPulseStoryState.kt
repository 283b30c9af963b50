/*
 * Story state: NONE, SEEN or UNSEEN.
 */
package com.solsalia.sil

enum class SILThreadPulseStoryState { NONE, SEEN, UNSEEN }
