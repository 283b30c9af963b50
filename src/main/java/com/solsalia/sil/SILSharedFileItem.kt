package com.solsalia.sil

/** One shared attachment as listed on the shared-files screen. */
data class SILSharedFileItem(
    val actionIdentity: SILSharedFileActionIdentity,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateLabel: String,
    val timeLabel: String,
    val sectionTitle: String,
    val order: Long,
) {
    /**
     * A blank name or a negative size throws IllegalArgumentException on construction.
     */
    init {
        require(name.isNotBlank()) { "A file name is required" }
        require(sizeBytes >= 0L) { "A file size must not be negative" }
    }

    /** Derived from the MIME type and the file name. */
    val kind: SILSharedFileKind
        get() = SILSharedFilesReducer.classify(mimeType, name)
}
