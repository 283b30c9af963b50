/*
 * Builds a horizontal composer row with attach, mic, a text field or a status label, and a send
 * button. update() applies a SILThreadPulseComposer plus an interaction flag and switches between
 * typing, recording and blocked modes. User gestures leave only through emit, as
 * SILThreadPulseAction values. The last state is kept so that click handlers and send-button
 * visibility read the mode at the moment they run. Every programmatic write to the field raises
 * binding, so DraftChanged is emitted only for user edits.
 */
package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.ceil

internal class SILThreadPulseComposerView(
    context: Context,
    private val emit: (SILThreadPulseAction) -> Unit
) : LinearLayout(context) {

    /**
     * Click listeners and refreshSendVisibility read this, not the value captured when the
     * listener was set, so a click always acts on the newest recording state.
     */
    private var latest = SILThreadPulseComposer()
    private var interactionEnabled = false
    // Set while the draft is written programmatically so no DraftChanged is emitted.
    private var binding = false

    /**
     * update() replaces this click listener. Until update runs, the button emits PickAttachments
     * through the icon helper.
     */
    private val attach = icon(android.R.drawable.ic_menu_add, "إرفاق ملف") {
        emit(SILThreadPulseAction.PickAttachments)
    }

    private val mic = icon(android.R.drawable.ic_btn_speak_now, "تسجيل ملاحظة صوتية") {
        emit(SILThreadPulseAction.StartRecording)
    }

    private val input = EditText(context).apply {
        hint = "اكتب رسالة…"
        setTextColor(Color.WHITE)
        setHintTextColor(SILKotlinTheme.secondary)
        textSize = 14f
        maxLines = 5
        setMinHeight(dp(SILKotlinTheme.TOUCH_TARGET_DP))
        setPadding(dp(12), dp(5), dp(12), dp(5))
        background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 18)
        SILKotlinTheme.applyArabicText(this)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // This still runs during programmatic writes. Only the emit is suppressed, so send
            // visibility stays in step either way.
            override fun afterTextChanged(text: Editable?) {
                if (!binding) emit(SILThreadPulseAction.DraftChanged(text?.toString().orEmpty()))
                refreshSendVisibility()
            }
        })
    }

    /**
     * Sends the raw field text, which may contain surrounding whitespace.
     */
    private val send = icon(android.R.drawable.ic_menu_send, "إرسال", solid = true) {
        emit(SILThreadPulseAction.SendText(input.text?.toString().orEmpty()))
    }

    private val stateText = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER
        SILKotlinTheme.applyArabicText(this)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        SILKotlinTheme.applyRtl(this)
        setPadding(dp(9), dp(7), dp(9), dp(7))
        background = SILNativeTheme.shape(context, SILKotlinTheme.background, SILKotlinTheme.border, 1, 0)

        // The field and the status label share the same weighted slot, and update() keeps exactly
        // one of them visible.
        addView(attach, square(SILKotlinTheme.TOUCH_TARGET_DP))
        addView(mic, square(SILKotlinTheme.TOUCH_TARGET_DP))
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(7)
            marginEnd = dp(7)
        })
        addView(stateText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(7)
            marginEnd = dp(7)
        })
        addView(send, square(SILKotlinTheme.TOUCH_TARGET_DP))
    }

    fun update(value: SILThreadPulseComposer, interactionEnabled: Boolean) {
        latest = value
        this.interactionEnabled = interactionEnabled
        // Typing mode requires both an unblocked composer and no active recording. In any other
        // mode the status label replaces the field.
        val composing = !value.blocked && value.recording == null

        attach.visibility = if (value.blocked) GONE else VISIBLE
        attach.setImageResource(
            if (value.recording == null) android.R.drawable.ic_menu_add
            else android.R.drawable.ic_menu_close_clear_cancel
        )
        attach.contentDescription =
            if (value.recording == null) "إرفاق ملف" else "إلغاء التسجيل"
        // The listener is rebuilt on every update. In recording mode this button cancels by
        // emitting FinishRecording(false), while the mic button stops and sends with
        // FinishRecording(true).
        attach.setOnClickListener {
            if (attach.isEnabled) {
                emit(
                    if (latest.recording == null) SILThreadPulseAction.PickAttachments
                    else SILThreadPulseAction.FinishRecording(false)
                )
            }
        }
        mic.visibility = if (value.blocked) GONE else VISIBLE
        mic.setImageResource(
            if (value.recording == null) android.R.drawable.ic_btn_speak_now
            else android.R.drawable.ic_media_pause
        )
        mic.contentDescription =
            if (value.recording == null) "تسجيل ملاحظة صوتية" else "إيقاف وإرسال التسجيل"
        mic.setOnClickListener {
            if (mic.isEnabled) {
                emit(
                    if (latest.recording == null) SILThreadPulseAction.StartRecording
                    else SILThreadPulseAction.FinishRecording(true)
                )
            }
        }
        input.visibility = if (composing) VISIBLE else GONE
        stateText.visibility = if (composing) GONE else VISIBLE
        stateText.text = when {
            value.blocked -> "لا يمكنك إرسال رسائل في هذه المحادثة"
            // A recording with remainingMs 61500 is shown with 01:02 left.
            value.recording != null -> "تسجيل صوتي · ${format(value.recording.remainingMs)} متبقٍ"
            else -> ""
        }

        // The field is only overwritten while it is unfocused, so an incoming draft never clobbers
        // text the user is typing. The caret is moved to the end after the write.
        if (input.text?.toString() != value.draft && !input.hasFocus()) {
            binding = true
            input.setText(value.draft)
            input.setSelection(input.text?.length ?: 0)
            binding = false
        }
        // sending disables every control but keeps full opacity. Only a false interactionEnabled
        // also dims the row to 0.55.
        val enabled = interactionEnabled && !value.sending
        attach.isEnabled = enabled
        mic.isEnabled = enabled
        input.isEnabled = enabled
        send.isEnabled = enabled
        alpha = if (interactionEnabled) 1f else 0.55f
        refreshSendVisibility()
    }

    fun currentDraft(): String = input.text?.toString().orEmpty()

    /**
     * Returns early when the field is already empty, which avoids a redundant write and visibility
     * refresh.
     */
    fun clearDraft() {
        if (input.text.isNullOrEmpty()) return
        binding = true
        input.setText("")
        binding = false
        refreshSendVisibility()
    }

    /**
     * Fills the field only when the given text is non-blank and the field is blank, so the user's
     * typed text always wins.
     */
    fun restoreDraftIfEmpty(value: String) {
        if (value.isBlank() || input.text?.isNotBlank() == true) return
        binding = true
        input.setText(value)
        input.setSelection(input.text?.length ?: 0)
        binding = false
        refreshSendVisibility()
    }

    /**
     * The button is GONE rather than disabled when hidden, so the field's weight absorbs its
     * space.
     */
    private fun refreshSendVisibility() {
        send.visibility = if (
            interactionEnabled && !latest.blocked && latest.recording == null &&
            input.text?.isNotBlank() == true
        ) VISIBLE else GONE
    }

    private fun icon(
        resource: Int,
        description: String,
        solid: Boolean = false,
        action: () -> Unit
    ) = ImageView(context).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        contentDescription = description
        setPadding(dp(12), dp(12), dp(12), dp(12))
        isClickable = true
        isFocusable = true
        background = SILNativeTheme.shape(
            context,
            if (solid) SILKotlinTheme.accent else SILKotlinTheme.surface,
            if (solid) SILKotlinTheme.accent else SILKotlinTheme.border,
            1,
            24
        )
        // Checking isEnabled guards against a click landing while update has the controls
        // disabled.
        setOnClickListener { if (isEnabled) action() }
    }

    private fun square(size: Int) = LayoutParams(dp(size), dp(size))
    private fun dp(value: Int) = SILKotlinTheme.dp(context, value)

    /**
     * Rounds the time up to whole seconds and clamps negatives to zero. For example, 61500 ms
     * becomes 62 s, shown as "01:02", and -5 becomes "00:00".
     */
    private fun format(milliseconds: Long): String {
        val totalSeconds = ceil(milliseconds.coerceAtLeast(0L) / 1000.0).toLong()
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
