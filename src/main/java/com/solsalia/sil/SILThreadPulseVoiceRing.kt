/*
 * Draws a voice-note control whose white arc shrinks from the top as playback advances, with a
 * play or pause glyph and the remaining time beneath it. The owner pushes state in through bind(),
 * and the view never changes playback itself: taps, drags and accessibility scrolls only become
 * onToggle or onGesture callbacks, so the owner must rebind for anything to change on screen. Drag
 * and accessibility events carry the attachment id read from the view's tag.
 */
package com.solsalia.sil

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Circular voice-note control: tap toggles playback, vertical drags are reported as gestures,
 * and accessibility scroll actions adjust the position.
 */
class SILThreadPulseVoiceRing(
    context: Context
) : View(context) {
    /**
     * Values ending in DP are density-independent and go through dp(); DRAG_RESISTANCE scales
     * finger travel into view offset.
     */
    private companion object {
        const val RING_EDGE_INSET_DP = 6
        const val PLAY_GLYPH_OFFSET_DP = 5
        const val PAUSE_BAR_OUTER_DP = 5
        const val PAUSE_BAR_GAP_DP = 2
        const val PAUSE_BAR_HALF_HEIGHT_DP = 7
        const val PLAY_GLYPH_WIDTH_DP = 8
        const val PLAY_GLYPH_HALF_HEIGHT_DP = 8
        const val PLAY_GLYPH_LEFT_SHIFT_DP = 4
        const val LABEL_TEXT_SIZE_DP = 9
        const val LABEL_OFFSET_DP = 15
        const val PROGRESS_STROKE_WIDTH_DP = 4
        const val PROGRESS_HALF_STROKE_DIVISOR = 2f
        const val FULL_CIRCLE_DEGREES = 360f
        const val TOP_START_ANGLE_DEGREES = -90f
        const val DRAG_SLOP_DP = 6
        const val DRAG_RESISTANCE = 0.12f
        const val MAX_DRAG_TRANSLATION_DP = 12
    }

    private val arc = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var voice = SILThreadPulseVoicePlayback(durationMs = 0L)
    /**
     * Raw screen Y is kept because the view moves itself while dragging, which would skew
     * coordinates relative to the view.
     */
    private var downRawY = 0f
    /**
     * Once the slop is crossed this stays true until the next down, so a drag that returns to its
     * start never counts as a tap.
     */
    private var moved = false

    var onGesture: ((SILThreadPulseEvent) -> Unit)? = null
    var onToggle: (() -> Unit)? = null

    init {
        background = SILNativeTheme.shape(
            context,
            SILKotlinTheme.surface,
            SILKotlinTheme.accent,
            1,
            30
        )
        isClickable = true
        isFocusable = true
    }

    fun bind(value: SILThreadPulseVoicePlayback) {
        voice = value
        // The spoken label flips between the Arabic words for pause and play and appends the
        // remaining time, for example 00:12.
        contentDescription = "${if (value.playing) "إيقاف" else "تشغيل"} الملاحظة الصوتية، المتبقي ${format(value.remainingMs)}"
        invalidate()
    }

    fun playback(): SILThreadPulseVoicePlayback = voice

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawY = event.rawY
                moved = false
                onGesture?.invoke(
                    SILThreadPulseEvent.VoiceDragStarted(findIdentityTag())
                )
                // Stops a scrolling parent from taking over the gesture once it starts, so
                // vertical drags reach this view.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val delta = event.rawY - downRawY
                moved = moved || abs(delta) >= dp(DRAG_SLOP_DP)
                if (moved) {
                    // At 0.12 resistance the 12 dp clamp is reached after 100 dp of finger travel;
                    // the drag itself is reported in dp, unclamped.
                    translationY = (delta * DRAG_RESISTANCE)
                        .coerceIn(-dp(MAX_DRAG_TRANSLATION_DP), dp(MAX_DRAG_TRANSLATION_DP))
                    onGesture?.invoke(SILThreadPulseEvent.VoiceDragged(delta / resources.displayMetrics.density))
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                onGesture?.invoke(SILThreadPulseEvent.VoiceDragFinished)
                translationY = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only an up without a drag counts as a tap; cancel below never toggles.
                if (!moved) {
                    performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                onGesture?.invoke(SILThreadPulseEvent.VoiceDragFinished)
                translationY = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        onToggle?.invoke()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Announced as a seek bar over 0 to durationMs with the current position, so screen
        // readers offer scroll steps.
        info.className = SeekBar::class.java.name
        info.isScrollable = voice.durationMs > 0L
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
            0f,
            voice.durationMs.toFloat(),
            voice.positionMs.toFloat()
        )
        if (voice.durationMs > 0L) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // The position is not changed here; the event only tells the owner which direction was
        // requested.
        if (voice.durationMs > 0L && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ||
                action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            onGesture?.invoke(
                SILThreadPulseEvent.VoiceAccessibilityAdjusted(
                    findIdentityTag(),
                    action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                )
            )
            return true
        }
        return super.performAccessibilityAction(action, arguments)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = dp(PROGRESS_STROKE_WIDTH_DP)
        // Half the stroke is inset so the round-capped stroke stays inside the view bounds.
        val inset = stroke / PROGRESS_HALF_STROKE_DIVISOR + dp(RING_EDGE_INSET_DP)
        arc.set(inset, inset, width - inset, height - inset)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = SILKotlinTheme.border
        canvas.drawOval(arc, paint)
        paint.color = Color.WHITE
        // Sweeps clockwise from twelve o'clock: a 30 s note at 10 s has fraction 0.667, giving 240
        // degrees.
        canvas.drawArc(
            arc,
            TOP_START_ANGLE_DEGREES,
            FULL_CIRCLE_DEGREES * voice.remainingFraction,
            false,
            paint
        )

        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        val cx = width / 2f
        // The glyph sits 5 dp above center to leave room for the time label 15 dp below center.
        val cy = height / 2f - dp(PLAY_GLYPH_OFFSET_DP)
        if (voice.playing) {
            val outer = dp(PAUSE_BAR_OUTER_DP)
            val gap = dp(PAUSE_BAR_GAP_DP)
            val half = dp(PAUSE_BAR_HALF_HEIGHT_DP)
            // Two bars each 3 dp wide, spanning 2 to 5 dp either side of center and 14 dp tall.
            canvas.drawRect(cx - outer, cy - half, cx - gap, cy + half, paint)
            canvas.drawRect(cx + gap, cy - half, cx + outer, cy + half, paint)
        } else {
            val path = Path().apply {
                // The triangle runs from 4 dp left of center to a tip 8 dp right, 16 dp tall.
                moveTo(cx - dp(PLAY_GLYPH_LEFT_SHIFT_DP), cy - dp(PLAY_GLYPH_HALF_HEIGHT_DP))
                lineTo(cx + dp(PLAY_GLYPH_WIDTH_DP), cy)
                lineTo(cx - dp(PLAY_GLYPH_LEFT_SHIFT_DP), cy + dp(PLAY_GLYPH_HALF_HEIGHT_DP))
                close()
            }
            canvas.drawPath(path, paint)
        }
        paint.typeface = SILKotlinTheme.cairo(context, false)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = dp(LABEL_TEXT_SIZE_DP)
        canvas.drawText(format(voice.remainingMs), width / 2f, height / 2f + dp(LABEL_OFFSET_DP), paint)
    }

    // The view's tag carries the attachment this ring plays.
    private fun findIdentityTag(): SILThreadPulseAttachmentId = tag as SILThreadPulseAttachmentId

    private fun dp(value: Int): Float = SILKotlinTheme.dp(context, value).toFloat()

    private fun format(milliseconds: Long): String {
        // Rounds up to whole seconds so any unfinished second still shows: 61500 ms gives 62,
        // printed 01:02; negative input shows 00:00.
        val total = ceil(milliseconds.coerceAtLeast(0L) / 1000.0).toLong()
        return String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60)
    }
}
