/*
 * Paints a dark fill, then seven faint concentric white rings and one faint red ring, centred
 * horizontally and raised above the vertical middle. The alpha and colour filter are set on the
 * shared ring paint, so they change only the rings; drawColor does not use that paint.
 */
package com.solsalia.sil

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class SILThreadPulseBackground : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0x14, 0x16, 0x18))

        val centerX = bounds.exactCenterX()
        // Scaling the centre moves the rings upward. For bounds from 0 to 1000 tall, exactCenterY
        // is 500, so the centre sits at 410.
        val centerY = bounds.exactCenterY() * 0.82f
        // The ring spacing is one seventh of the width. A width of 700 gives rings at radii 100 to
        // 700 and the red ring at 350. coerceAtLeast(1) keeps the spacing positive when the width
        // is zero.
        val radius = bounds.width().coerceAtLeast(1) / 7f

        paint.strokeWidth = 1f
        paint.color = Color.argb(16, 255, 255, 255)
        for (index in 1..7) {
            canvas.drawCircle(centerX, centerY, radius * index, paint)
        }

        paint.strokeWidth = 2f
        paint.color = Color.argb(13, 0xD3, 0x2F, 0x2F)
        canvas.drawCircle(centerX, centerY, radius * 3.5f, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
