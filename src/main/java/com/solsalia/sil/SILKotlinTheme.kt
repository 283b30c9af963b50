/*
 * Holds the fixed sizes and ARGB colors of the screen, with helpers that set right-to-left layout
 * and Cairo typefaces on views. dp and cairo forward to SILNativeTheme, so the pixel math and font
 * loading live there. The text helpers set layout direction, gravity, text direction and typeface
 * together, so a view styled by one of them needs no further direction setup.
 */
package com.solsalia.sil

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView

internal object SILKotlinTheme {
    const val CONTENT_MAX_WIDTH_DP = 720
    const val CAPSULE_RADIUS_DP = 24
    const val TOUCH_TARGET_DP = 48

    /**
     * Each color is a getter returning a constant int, so every read gives the same value.
     */
    val background: Int get() = 0xFF000000.toInt()
    val surface: Int get() = 0xFF0A0A0B.toInt()
    val raised: Int get() = 0xFF111113.toInt()
    val border: Int get() = 0xFF25262A.toInt()
    val primary: Int get() = 0xFFFFFFFF.toInt()
    val secondary: Int get() = 0xFFA6A7AB.toInt()
    val accent: Int get() = 0xFFB91C1C.toInt()
    val storyAccent: Int get() = 0xFFE02020.toInt()

    fun dp(context: Context, value: Int): Int = SILNativeTheme.dp(context, value)

    fun cairo(context: Context, bold: Boolean = false): Typeface =
        SILNativeTheme.cairo(context, bold)

    fun applyRtl(view: View) {
        view.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    fun applyArabicText(text: TextView, bold: Boolean = false) {
        text.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Under RTL layout, START aligns the text to the right edge.
        text.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        text.textDirection = View.TEXT_DIRECTION_RTL
        text.typeface = cairo(text.context, bold)
    }

    /**
     * Every branch uses START plus CENTER_VERTICAL gravity and differs in direction. NATURAL keeps
     * RTL layout but lets the first strong character choose the text direction, so a Latin value
     * reads left to right inside a right-aligned row.
     */
    fun applyDirectionalValue(text: TextView, direction: SILTextDirection) {
        when (direction) {
            SILTextDirection.NATURAL -> {
                text.layoutDirection = View.LAYOUT_DIRECTION_RTL
                text.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                text.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            }
            SILTextDirection.RTL -> applyArabicText(text)
            SILTextDirection.LTR -> {
                text.layoutDirection = View.LAYOUT_DIRECTION_LTR
                text.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                text.textDirection = View.TEXT_DIRECTION_LTR
            }
        }
        // Every branch ends with the regular-weight Cairo face.
        text.typeface = cairo(text.context)
    }
}
