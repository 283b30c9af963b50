/*
 * Sort direction for shared files; the state defaults to NEWEST.
 */
package com.solsalia.sil

enum class SILSharedFilesSort {
    NEWEST,
    OLDEST,
}
