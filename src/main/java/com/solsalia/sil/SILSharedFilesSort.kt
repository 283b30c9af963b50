package com.solsalia.sil

/**
 * NEWEST is what a fresh SILSharedFilesState starts with by default.
 */
internal enum class SILSharedFilesSort {
    NEWEST,
    OLDEST,
}
