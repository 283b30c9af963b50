package com.solsalia.sil

/**
 * Reordering these constants changes their ordinal values.
 */
internal enum class SILTextDirection { NATURAL, RTL, LTR }
