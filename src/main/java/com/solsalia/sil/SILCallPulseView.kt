/*
 * Builds a full-screen call screen in code, layered as a pulsing circle backdrop, a full-size
 * remote video renderer, a scrolling column of caller details and buttons, and a small mirrored
 * local preview pinned to the top-start corner. The caller calls showCall to reset the screen for
 * a new call, then updates it with renderPhase or setStatus, setDuration and the toggle setters.
 * Every button reports a fixed action string through listener.onAction. The pulse animator runs
 * only while the view is attached and writes pulseProgress, which the inner drawable reads on each
 * draw. Both renderers are initialised in init with the EGL context passed to the constructor.
 */
package com.solsalia.sil

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * The EGL context is used straight away in init to initialise both renderers.
 */
class SILCallPulseView(context: Context, eglContext: EglBase.Context, private val listener: SILCallPulseActionListener) : FrameLayout(context) {
    /**
     * Both renderers are public, but this class only toggles their visibility and never feeds them
     * frames.
     */
    val remoteVideo = SurfaceViewRenderer(context)
    val localVideo = SurfaceViewRenderer(context)
    private val pulseField = View(context)
    /**
     * Swings from 0 to 1 and back every 1800 ms without end; each tick stores the value and
     * invalidates pulseField so its background drawable repaints.
     */
    private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_800; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        addUpdateListener { pulseProgress = it.animatedValue as Float; pulseField.invalidate() }
    }
    /**
     * Read by CallPulseDrawable; at 0 the circle has its smallest radius and strongest alpha.
     */
    private var pulseProgress = 0f
    private val avatar = label("ص", 42f, true).apply {
        gravity = Gravity.CENTER; background = SILNativeTheme.shape(context, SILKotlinTheme.background, SILKotlinTheme.accent, 2, 64)
    }
    private val name = label("رقم صِل", 25f, true).apply { gravity = Gravity.CENTER }
    /**
     * The polite live region lets accessibility services announce status changes without
     * interrupting speech.
     */
    private val state = label("جارٍ الاتصال…", 14f).apply { gravity = Gravity.CENTER; setTextColor(SILKotlinTheme.secondary); accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE }
    private val quality = label("", 12f).apply { gravity = Gravity.CENTER; setTextColor(SILKotlinTheme.secondary) }
    private val privacy = label("الاتصال يمر عبر خادم صِل", 12f).apply {
        gravity = Gravity.CENTER; setTextColor(SILKotlinTheme.secondary); maxLines = 2
    }
    /**
     * Forced left-to-right so the digits of the timer are not reordered by the RTL layout.
     */
    private val duration = label("00:00", 14f, true).apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR; layoutDirection = View.LAYOUT_DIRECTION_LTR }
    /**
     * Hidden until renderPhase reports ERROR or OFFLINE.
     */
    private val retry = textButton("إعادة المحاولة", false, "retry").apply { visibility = View.GONE }
    private val incomingActions = LinearLayout(context)
    private val liveActions = LinearLayout(context)
    private val liveActionsScroll = HorizontalScrollView(context)
    /**
     * Assigned in configureLiveActions, which init calls, so any use before init finishes would
     * throw.
     */
    private lateinit var mute: ImageButton
    private lateinit var route: ImageButton
    private lateinit var camera: ImageButton
    private lateinit var overflow: ImageButton

    init {
        // Pads the whole frame by the system bars and display cutout, so every child, including
        // the pulse backdrop, sits inside the safe area; the insets are returned rather than
        // consumed.
        setBackgroundColor(SILKotlinTheme.background); SILKotlinTheme.applyRtl(this); ViewCompat.setOnApplyWindowInsetsListener(this) { target, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()); target.setPadding(safe.left, safe.top, safe.right, safe.bottom); insets
        }
        // The order of addView sets the stacking: pulse backdrop, then remote video, then the
        // content column, then the local preview on top.
        pulseField.background = CallPulseDrawable(); addView(pulseField, LayoutParams(-1, -1))
        // The remote renderer stays hidden until showRemoteVideo(true).
        remoteVideo.init(eglContext, null); remoteVideo.setEnableHardwareScaler(true); remoteVideo.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); remoteVideo.visibility = View.GONE
        addView(remoteVideo, LayoutParams(-1, -1))

        val content = ScrollView(context).apply { isFillViewport = true; overScrollMode = View.OVER_SCROLL_NEVER }
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(20), dp(24), dp(20), dp(18)) }
        // The spacers with weights 0.7 and 1 share the spare height, so 0.7/1.7 of it goes above
        // the avatar and 1/1.7 below, pushing the details above centre; when content overflows,
        // the spacers shrink to zero and the column scrolls.
        body.addView(View(context), LinearLayout.LayoutParams(1, 0, 0.7f)); body.addView(avatar, LinearLayout.LayoutParams(dp(128), dp(128)))
        body.addView(name, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        body.addView(state, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
        body.addView(quality, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
        body.addView(privacy, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        body.addView(retry, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        body.addView(duration, LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(6) })
        body.addView(View(context), LinearLayout.LayoutParams(1, 0, 1f)); configureIncomingActions(); body.addView(incomingActions, LinearLayout.LayoutParams(-1, -2))
        configureLiveActions(); body.addView(liveActionsScroll, LinearLayout.LayoutParams(-1, dp(56)))
        content.addView(body, ViewGroup.LayoutParams(-1, -1)); addView(content, LayoutParams(-1, -1))

        // setZOrderMediaOverlay makes this SurfaceView compose above the remote SurfaceView, which
        // would otherwise cover it.
        localVideo.init(eglContext, null); localVideo.setMirror(true); localVideo.setZOrderMediaOverlay(true); localVideo.setEnableHardwareScaler(true)
        localVideo.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); localVideo.visibility = View.GONE
        localVideo.background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 17)
        // A 104 by 138 dp card with 12 dp margins; START follows layout direction, so under RTL it
        // sits in the top-right corner.
        addView(localVideo, LayoutParams(dp(104), dp(138), Gravity.TOP or Gravity.START).apply { setMargins(dp(12), dp(12), dp(12), 0) })
        // Asks for an insets dispatch so the padding listener above runs once the view is
        // attached.
        ViewCompat.requestApplyInsets(this)
    }

    /**
     * Resets every part of the screen for a new call, so it must be called before the other
     * setters for each call.
     */
    fun showCall(peerName: String, video: Boolean, incoming: Boolean) {
        // The avatar takes the first Unicode code point of the shown name, so a character outside
        // the BMP is not split into half a surrogate pair; a blank peerName is replaced first, so
        // the avatar then shows the placeholder's first letter.
        name.text = peerName.ifBlank { "رقم صِل" }; avatar.text = name.text.toString().codePoints().toArray().firstOrNull()?.let { String(intArrayOf(it), 0, 1) } ?: "ص"
        // An incoming call shows the accept and reject row; an outgoing call goes straight to the
        // live controls.
        incomingActions.visibility = if (incoming) View.VISIBLE else View.GONE; liveActionsScroll.visibility = if (incoming) View.GONE else View.VISIBLE
        camera.visibility = if (video) View.VISIBLE else View.GONE; overflow.visibility = if (video) View.VISIBLE else View.GONE
        // Both videos start hidden and the avatar shown; the caller reveals video later.
        remoteVideo.visibility = View.GONE; localVideo.visibility = View.GONE; avatar.visibility = View.VISIBLE
        // Passing "unknown" clears the quality line, since setStatus only maps good, medium and
        // poor.
        setStatus(if (incoming) if (video) "مكالمة فيديو واردة" else "مكالمة صوتية واردة" else "جارٍ الاتصال…", "unknown")
        setDuration("00:00")
    }

    /**
     * The incoming row is always hidden here; passing false hides the live controls too, leaving
     * no action row.
     */
    fun setActiveControls(active: Boolean) { incomingActions.visibility = View.GONE; liveActionsScroll.visibility = if (active) View.VISIBLE else View.GONE }

    /**
     * measured must be exactly "good", "medium" or "poor"; any other value, including a different
     * case, empties the quality text.
     */
    fun setStatus(value: String, measured: String) {
        state.text = value
        quality.text = when (measured) {
            "good" -> "جودة تلقائية · جيدة"
            "medium" -> "جودة تلقائية · متوسطة"
            "poor" -> "جودة تلقائية · ضعيفة"
            else -> ""
        }
    }

    /**
     * A non-blank message always wins over the phase text, so IDLE with a blank message clears the
     * status line.
     */
    fun renderPhase(phase: SILCallPhase, message: String) {
        // Used as an expression over the enum, this when must cover every SILCallPhase, so adding
        // a phase will not compile until it gets a line here.
        val fallback = when (phase) {
            SILCallPhase.PERMISSION_PREFLIGHT -> "بانتظار إذن الميكروفون أو الكاميرا…"
            SILCallPhase.TURN_PREFLIGHT -> "جارٍ تجهيز مسار صِل…"
            SILCallPhase.STARTING -> "جارٍ بدء المكالمة…"
            SILCallPhase.OUTGOING_RINGING -> "جارٍ الاتصال…"
            SILCallPhase.INCOMING_RINGING -> "مكالمة واردة"
            SILCallPhase.ANSWERING -> "جارٍ قبول المكالمة…"
            SILCallPhase.CONNECTING -> "جارٍ توصيل المكالمة…"
            SILCallPhase.ACTIVE -> "متصل"
            SILCallPhase.RECONNECTING -> "جارٍ استعادة الاتصال…"
            SILCallPhase.ENDING -> "جارٍ إنهاء المكالمة…"
            SILCallPhase.OFFLINE -> "لا يوجد اتصال بالشبكة"
            SILCallPhase.ERROR -> "تعذر تحديث المكالمة"
            SILCallPhase.TERMINAL -> "انتهت المكالمة"
            SILCallPhase.IDLE -> ""
        }
        state.text = message.ifBlank { fallback }
        // Every other phase hides retry again, so a recovered call drops the button.
        retry.visibility = if (phase == SILCallPhase.ERROR || phase == SILCallPhase.OFFLINE) View.VISIBLE else View.GONE
    }

    fun setDuration(value: String) { duration.text = value }
    fun setMuted(value: Boolean) = select(mute, value)
    fun setSpeaker(value: Boolean) = select(route, value)
    /**
     * Turning the camera off hides the preview, but turning it on leaves the preview as it was;
     * showLocalVideo(true) must follow to show it again.
     */
    fun setCameraOff(value: Boolean) { select(camera, value); localVideo.visibility = if (value) View.GONE else localVideo.visibility }
    /**
     * The avatar and the remote video swap places, so only one of them is shown.
     */
    fun showRemoteVideo(value: Boolean) { remoteVideo.visibility = if (value) View.VISIBLE else View.GONE; avatar.visibility = if (value) View.GONE else View.VISIBLE }
    fun showLocalVideo(value: Boolean) { localVideo.visibility = if (value) View.VISIBLE else View.GONE }
    /**
     * Only the incoming row and its direct children are affected; the live controls stay enabled.
     */
    fun setActionsEnabled(value: Boolean) { incomingActions.isEnabled = value; repeat(incomingActions.childCount) { incomingActions.getChildAt(it).isEnabled = value } }
    /**
     * NO_HIDE_DESCENDANTS hides the whole subtree from accessibility services, not just this
     * frame.
     */
    fun setAccessibilityExposure(enabled: Boolean) { importantForAccessibility = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }

    private fun configureIncomingActions() {
        incomingActions.gravity = Gravity.CENTER; incomingActions.orientation = LinearLayout.HORIZONTAL
        // Equal weights split the row in two; the 8 dp margins on facing sides make a 16 dp gap,
        // and under RTL the first child, reject, sits on the right.
        incomingActions.addView(textButton("رفض", true, "reject"), LinearLayout.LayoutParams(0, dp(56), 1f).apply { marginEnd = dp(8) })
        incomingActions.addView(textButton("قبول", false, "accept"), LinearLayout.LayoutParams(0, dp(56), 1f).apply { marginStart = dp(8) })
    }

    private fun configureLiveActions() {
        liveActions.gravity = Gravity.CENTER; liveActions.orientation = LinearLayout.HORIZONTAL
        mute = icon(R.drawable.sil_ic_mic_call, "كتم الميكروفون", "mute"); route = icon(R.drawable.sil_ic_speaker_call, "تغيير مسار الصوت", "route")
        camera = icon(R.drawable.sil_ic_camera, "تشغيل أو إيقاف الكاميرا", "camera"); overflow = icon(android.R.drawable.ic_menu_more, "المزيد من خيارات الفيديو", "overflow")
        val end = icon(R.drawable.sil_ic_end_call, "إنهاء المكالمة", "end", true)
        // Each button takes 56 dp plus 4 dp on either side, so all five need 320 dp, or 192 dp
        // when camera and overflow are gone for a voice call; a narrower screen scrolls, and a
        // wider one is stretched by fillViewport and centred by gravity.
        listOf(mute, route, camera, overflow, end).forEach { liveActions.addView(it, LinearLayout.LayoutParams(dp(56), dp(56)).apply { setMargins(dp(4), 0, dp(4), 0) }) }
        liveActionsScroll.isFillViewport = true; liveActionsScroll.isHorizontalScrollBarEnabled = false; liveActionsScroll.overScrollMode = View.OVER_SCROLL_NEVER
        liveActionsScroll.addView(liveActions, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1))
    }

    /**
     * Only the end-call button is destructive; it gets a white icon on an accent-filled background
     * in place of the component's default look.
     */
    private fun icon(resource: Int, description: String, action: String, destructive: Boolean = false): ImageButton =
        SILKotlinComponents.iconButton(context, resource, description, destructive) { listener.onAction(action) }.apply {
            if (destructive) {
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                background = SILNativeTheme.shape(context, SILKotlinTheme.accent, SILKotlinTheme.accent, 0, 28)
            }
        }

    /**
     * Destructive buttons get white text on accent, others background-coloured text on white;
     * minimumHeight keeps the theme's touch target size.
     */
    private fun textButton(value: String, destructive: Boolean, action: String): Button = Button(context).apply {
        text = value; textSize = 15f; isAllCaps = false; typeface = SILKotlinTheme.cairo(context, true)
        setTextColor(if (destructive) Color.WHITE else SILKotlinTheme.background)
        background = SILNativeTheme.shape(context, if (destructive) SILKotlinTheme.accent else Color.WHITE, if (destructive) SILKotlinTheme.accent else Color.WHITE, 0, 28)
        minimumHeight = dp(SILKotlinTheme.TOUCH_TARGET_DP); setOnClickListener { listener.onAction(action) }
    }
    /**
     * Rebuilds the background on each call, so the last value set always decides the look.
     */
    private fun select(button: ImageButton, selected: Boolean) { button.imageTintList = ColorStateList.valueOf(if (selected) SILKotlinTheme.accent else Color.WHITE); button.background = SILNativeTheme.shape(context, if (selected) SILKotlinTheme.raised else SILKotlinTheme.surface, if (selected) SILKotlinTheme.accent else SILKotlinTheme.border, 1, 28) }
    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size; setTextColor(Color.WHITE); SILKotlinTheme.applyArabicText(this, bold); setLineSpacing(0f, 1.08f) }
    private fun dp(value: Int) = SILKotlinTheme.dp(context, value)

    /**
     * cancel() clears isStarted, so reattaching starts the pulse again, while the guard stops a
     * second start if the animator is still running.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (!pulseAnimator.isStarted) pulseAnimator.start() }
    /**
     * Cancelling stops invalidations while detached; pulseProgress keeps its last value until the
     * next start.
     */
    override fun onDetachedFromWindow() { pulseAnimator.cancel(); super.onDetachedFromWindow() }

    /**
     * Inner class so draw can read pulseProgress and dp from the view.
     */
    private inner class CallPulseDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        override fun draw(canvas: android.graphics.Canvas) {
            // The circle is centred 70 dp above the middle of the bounds.
            val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY() - dp(70)
            // Radius grows from 80 dp to 89 dp as alpha falls from 34 to 22; at progress 0.5 that
            // is 84.5 dp with alpha 28.
            val radius = dp(80) + dp(9) * pulseProgress
            paint.color = Color.argb((34 - 12 * pulseProgress).toInt(), 201, 29, 36)
            canvas.drawCircle(cx, cy, radius, paint)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        /**
         * Translucent because the fill alpha never exceeds 34.
         */
        @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
