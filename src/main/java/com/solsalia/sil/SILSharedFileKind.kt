package com.solsalia.sil

/** The kind of a shared file, as classified by SILSharedFilesReducer.classify. */
enum class SILSharedFileKind {
    IMAGE,
    VIDEO,
    AUDIO,
    DOCUMENT,
}
