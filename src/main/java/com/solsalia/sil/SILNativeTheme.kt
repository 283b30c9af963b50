/*
 * Defines the app's dark color palette as ARGB ints, along with spacing and touch sizes in dp. It
 * also gives helpers that turn dp values into pixels, build rounded bordered backgrounds, and
 * provide the Cairo font with cached assets.
 */
package com.solsalia.sil

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object SILNativeTheme {
    const val BACKGROUND = 0xFF000000.toInt()
    const val SURFACE = 0xFF0A0A0B.toInt()
    const val RAISED = 0xFF111113.toInt()
    const val PRESSED = 0xFF161618.toInt()
    const val DIVIDER = 0xFF1D1E21.toInt()
    const val BORDER = 0xFF25262A.toInt()
    const val ACCENT = 0xFFB91C1C.toInt()
    const val STORY_ACCENT = 0xFFE02020.toInt()
    const val PRIMARY = 0xFFFFFFFF.toInt()
    const val SECONDARY = 0xFFA6A7AB.toInt()
    /**
     * TOUCH and SPACE_* are dp values; pass them through dp before using them as pixels.
     */
    const val TOUCH = 44
    const val SPACE_XS = 4
    const val SPACE_S = 8
    const val SPACE_M = 12
    const val SPACE_L = 16
    const val SPACE_XL = 24

    @JvmStatic
    fun cairo(context: Context, bold: Boolean): Typeface {
        return try {
            // Each weight is loaded from assets the first time it is asked for and then cached;
            // any failure returns the system default face in the same weight, and a later call
            // tries the load again.
            if (bold && cairoBold == null) cairoBold = Typeface.createFromAsset(context.assets, "public/assets/Cairo-Bold.ttf")
            if (!bold && cairoRegular == null) cairoRegular = Typeface.createFromAsset(context.assets, "public/assets/Cairo-Regular.ttf")
            (if (bold) cairoBold else cairoRegular) ?: Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        } catch (_: Throwable) {
            Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    @JvmStatic
    fun shape(context: Context, fill: Int, stroke: Int, strokeWidthDp: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(context, radiusDp).toFloat()
        // A stroke width of zero or less draws no border, and the stroke color is ignored.
        if (strokeWidthDp > 0) setStroke(dp(context, strokeWidthDp), stroke)
    }

    @JvmStatic
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    private var cairoRegular: Typeface? = null
    private var cairoBold: Typeface? = null
}
