/*
 * Brand mark showing the launcher icon, fitted centrally with 5dp padding and no background.
 */
package com.solsalia.sil

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

internal class SILBrandLogoView(context: Context) : AppCompatImageView(context) {
    init {
        setImageResource(R.mipmap.ic_launcher)
        scaleType = ImageView.ScaleType.FIT_CENTER
        val inset = dp(5)
        setPadding(inset, inset, inset, inset)
        background = null
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 5dp gives 13.75 + 0.5, which truncates to 14
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
