/*
 * Holds one text overlay on a story with position, scale, rotation and styling, and rejects
 * out-of-range values when it is built.
 */
package com.solsalia.sil

data class SILStoryTextLayer(
    val text: String,
    val xPercent: Int = 50,
    val yPercent: Int = 50,
    val scalePercent: Int = 100,
    val rotationDegrees: Int = 0,
    val color: String = "#FFFFFF",
    val background: String = "transparent",
    val font: String = "cairo",
    val bold: Boolean = true,
    val direction: String = "auto",
) {
    /**
     * A failed require throws IllegalArgumentException, so no layer exists outside these bounds;
     * for example, scalePercent 40 or xPercent 101 fails.
     */
    init {
        require(text.isNotBlank()) { "A story text layer cannot be blank" }
        require(xPercent in 0..100 && yPercent in 0..100) { "Story text position must be bounded" }
        require(scalePercent in 50..250) { "Story text scale must be bounded" }
        require(rotationDegrees in -360..360) { "Story text rotation must be bounded" }
        require(direction in setOf("auto", "rtl", "ltr")) { "Story text direction is invalid" }
    }
}
