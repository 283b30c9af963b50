/*
 * Builds the ThreadPulse conversation views from a SILThreadPulseConversationModel. Every tap,
 * long press and voice-ring gesture becomes a SILThreadPulseAction handed to the caller's
 * listener. create wraps a whole SILThreadPulseView, while header and messageRow build single
 * parts. messageRow hands each attachment to either a voice-ring row or a plain file row. Each
 * voice ring keeps a private SILThreadPulseUiState, which is brought back in line with the ring's
 * current playback before each gesture is reduced. Decorative children are hidden from
 * accessibility so that the parent's combined description is read instead.
 */
package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Builds the ThreadPulse conversation page: the whole page, its header and one message row. Every
 * tap leaves as a SILThreadPulseAction through the given listener.
 */
object SILThreadPulseScreen {
    /**
     * The page is a SILThreadPulseView showing the model. recording true starts the composer in
     * its recording state with the given elapsed time, or 0 when none is known yet.
     */
    @JvmStatic
    fun create(
        context: Context,
        model: SILThreadPulseConversationModel,
        recording: Boolean,
        recordingElapsedMs: Long?,
        listener: SILThreadPulseActionListener,
    ): View = SILThreadPulseView(context).apply {
        setActionListener(listener)
        // The elapsed time is clamped to the range 0 to 60000 ms. For example, null and -5 both
        // become 0, and 75000 becomes 60000.
        val elapsed = (recordingElapsedMs ?: 0L).coerceIn(0L, 60_000L)
        // Only composer.recording is replaced. When recording is false, any recording the model
        // carried is cleared, even if an elapsed time was given.
        updateModel(model.copy(composer = model.composer.copy(recording = if (recording) SILThreadPulseRecording(elapsed) else null)))
    }

    @JvmStatic
    fun header(
        context: Context,
        model: SILThreadPulseConversationModel,
        avatarLoader: SILThreadPulseAvatarLoader?,
        listener: SILThreadPulseActionListener,
    ): View {
        // The header row holds back, avatar, title block, the optional call buttons and menu,
        // added in that order inside a right-to-left layout.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
            setPadding(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 6))
            background = SILNativeTheme.shape(context, SILKotlinTheme.background, SILKotlinTheme.border, 1, 0)
        }
        // Each icon button gets a square of TOUCH_TARGET_DP on both sides.
        row.addView(iconButton(context, R.drawable.sil_ic_back_profile, "رجوع") {
            listener.onAction(SILThreadPulseAction.Back)
        }, square(context, SILKotlinTheme.TOUCH_TARGET_DP))
        // The avatar frame is fixed at 46 dp square.
        row.addView(avatar(context, model, avatarLoader, listener), LinearLayout.LayoutParams(dp(context, 46), dp(context, 46)).apply {
            marginStart = dp(context, 4)
        })
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            SILKotlinTheme.applyRtl(this)
            // The title block is at least one touch target tall, so it stays easy to tap even with
            // a single short line.
            minimumHeight = dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
            gravity = Gravity.CENTER_VERTICAL
            addView(SILKotlinComponents.label(context, model.title, 17f, bold = true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Hidden because the block's own contentDescription reads the title.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, SILSettingsFamilyViews.match())
            // The presence line is added only when it is not blank.
            if (model.presence.isNotBlank()) addView(SILKotlinComponents.label(context, model.presence, 12f).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(SILKotlinTheme.secondary)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, SILSettingsFamilyViews.match())
            // Title and presence are read as one stop that opens the profile.
            contentDescription = listOf(model.title, model.presence, "فتح الملف الشخصي").filter { it.isNotBlank() }.joinToString("، ")
            isClickable = true
            isFocusable = true
            setOnClickListener { listener.onAction(SILThreadPulseAction.OpenProfile) }
            SILSettingsFamilyViews.markAsButton(this)
        }
        // Zero width with weight 1 lets the title block fill the space between the avatar and the
        // trailing buttons. A long title is then cut with an end ellipsis.
        row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(context, 10)
            marginEnd = dp(context, 4)
        })
        // Calls are offered in direct conversations only.
        if (model.mode == SILThreadPulseMode.DIRECT) {
            row.addView(iconButton(context, R.drawable.sil_ic_call, "مكالمة صوتية") {
                listener.onAction(SILThreadPulseAction.StartAudioCall)
            }, square(context, SILKotlinTheme.TOUCH_TARGET_DP))
            row.addView(iconButton(context, R.drawable.sil_ic_video_call, "مكالمة فيديو") {
                listener.onAction(SILThreadPulseAction.StartVideoCall)
            }, square(context, SILKotlinTheme.TOUCH_TARGET_DP))
        }
        // The menu button is added in every mode.
        row.addView(iconButton(context, android.R.drawable.ic_menu_more, "خيارات المحادثة") {
            listener.onAction(SILThreadPulseAction.OpenMenu)
        }, square(context, SILKotlinTheme.TOUCH_TARGET_DP))
        return row
    }

    @JvmStatic
    fun messageRow(
        context: Context,
        model: SILThreadPulseConversationModel,
        message: SILThreadPulseMessage,
        listener: SILThreadPulseActionListener,
    ): View {
        // The outer row is vertical. Its gravity places the single bubble at the start or end
        // side.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            SILKotlinTheme.applyRtl(this)
            // Own messages sit at the end side, which is the left edge in right-to-left layout.
            gravity = if (message.mine) Gravity.END else Gravity.START
        }
        val bubble = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            SILKotlinTheme.applyRtl(this)
            setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7))
            // Own bubbles use the accent colour for both fill and stroke. Other bubbles use the
            // raised fill with the border stroke.
            background = SILNativeTheme.shape(
                context,
                if (message.mine) SILKotlinTheme.accent else SILKotlinTheme.raised,
                if (message.mine) SILKotlinTheme.accent else SILKotlinTheme.border,
                1,
                18,
            )
        }
        // A bubble never takes more than about four fifths of the screen width.
        val bubbleWidth = (context.resources.displayMetrics.widthPixels * 0.78f).toInt()
        // The sender is named only for other people's messages in groups; the adapter blanks it
        // for follow-up messages from the same sender.
        if (!message.mine && model.mode == SILThreadPulseMode.GROUP && message.sender.isNotBlank()) {
            // The sender label is capped at the same width as the message text.
            bubble.addView(SILKotlinComponents.label(context, message.sender, 12f, bold = true).apply {
                setTextColor(SILKotlinTheme.storyAccent)
                maxWidth = bubbleWidth
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // A deleted message shows only the placeholder. Its text and attachments are not drawn,
        // even if the model still holds them.
        if (message.deleted) {
            bubble.addView(SILKotlinComponents.label(context, "تم حذف هذه الرسالة", 14f).apply {
                setTypeface(typeface, Typeface.ITALIC)
                setTextColor(SILKotlinTheme.secondary)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        } else {
            // Blank text is skipped, so a message with only attachments shows just the attachment
            // rows.
            if (message.displayText.isNotBlank()) {
                bubble.addView(TextView(context).apply {
                    text = message.displayText
                    textSize = 15f
                    setTextColor(SILKotlinTheme.primary)
                    maxWidth = bubbleWidth
                    // Message text may be in any language, so its first strong character picks the
                    // direction.
                    SILKotlinTheme.applyDirectionalValue(this, SILTextDirection.NATURAL)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            // An attachment with voice playback becomes a voice ring row; all others become file
            // rows. voiceRow always returns a view, so the elvis branch runs only when voice is
            // null.
            message.attachments.forEach { attachment ->
                val view = attachment.voice?.let { voiceRow(context, model, attachment, it, listener) }
                    ?: attachmentRow(context, attachment, listener)
                bubble.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 4)
                })
            }
        }
        // The time is wrapped in isolate marks, and for own messages the delivery state is added.
        // Blank parts are dropped before joining with a middle dot, so another person's message
        // shows only its time.
        val meta = listOf(
            message.time.ltrIsolated(),
            if (message.mine) message.deliveryState else "",
        ).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotBlank()) {
            bubble.addView(SILKotlinComponents.label(context, meta, 11f).apply {
                setTextColor(if (message.mine) SILKotlinTheme.primary else SILKotlinTheme.secondary)
                alpha = 0.8f
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 2)
            })
        }
        // The bubble is read as one item; attachments stay separate stops because they act on
        // their own.
        bubble.contentDescription = listOf(
            if (message.mine) "أنت" else message.sender,
            if (message.deleted) "تم حذف هذه الرسالة" else message.displayText,
            if (!message.deleted && message.attachments.isNotEmpty()) "${message.attachments.size} مرفق" else "",
            message.day,
            message.time,
            if (message.mine) message.deliveryState else "",
        ).filter { it.isNotBlank() }.joinToString("، ")
        // Focusable, so accessibility navigation stops on the bubble and reads the combined
        // description.
        bubble.isFocusable = true
        // A long press opens the message menu; a deleted message has none.
        if (!message.deleted) {
            bubble.setOnLongClickListener {
                listener.onAction(SILThreadPulseAction.HoldMessage(message.id))
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
        row.addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return row
    }

    private fun voiceRow(
        context: Context,
        model: SILThreadPulseConversationModel,
        attachment: SILThreadPulseAttachment,
        voice: SILThreadPulseVoicePlayback,
        listener: SILThreadPulseActionListener,
    ): View {
        // The same id tags the ring, locates the voice in reducer updates and goes into the toggle
        // action.
        val id = attachment.id
        val ring = SILThreadPulseVoiceRing(context).apply {
            // The view finds the ring again by this tag to rebind it, and the ring reads it back as
            // its attachment identity.
            tag = id
            bind(voice)
        }
        // The state is seeded from the model as it was when the row was built. The gesture lambda
        // captures it and replaces it after each gesture.
        var state = SILThreadPulseUiState(model)
        ring.onGesture = { event ->
            // The ring may have been rebound since the row was built, so the reducer first sees
            // the playback the ring shows now.
            state = SILThreadPulseReducer.reduce(
                state,
                SILThreadPulseEvent.ModelChanged(SILThreadPulseModelUpdates.updateVoice(state.model, id, ring.playback())),
            ).state
            val transition = SILThreadPulseReducer.reduce(state, event)
            state = transition.state
            // While dragging, the ring previews the position the drag points at.
            SILThreadPulseReducer.presentationVoice(state, id)?.let(ring::bind)
            transition.action?.let(listener::onAction)
        }
        // A toggle goes straight to the listener without passing through the reducer state.
        ring.onToggle = { listener.onAction(SILThreadPulseAction.ToggleVoice(id)) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
            addView(ring, square(context, 64))
            // The loading or ready label is chosen once from voice.loading at build time; later
            // gestures do not change it.
            addView(SILKotlinComponents.label(context, if (voice.loading) "جارٍ تحميل الملاحظة الصوتية…" else "ملاحظة صوتية", 13f).apply {
                setTextColor(SILKotlinTheme.secondary)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(context, 8)
            })
        }
    }

    private fun attachmentRow(
        context: Context,
        attachment: SILThreadPulseAttachment,
        listener: SILThreadPulseActionListener,
    ): View {
        // Lowercased so that types such as "IMAGE/PNG" still match the prefixes.
        val mime = attachment.mimeType.lowercase()
        // Images and videos share one icon. Audio without voice playback gets the play icon. Any
        // other type, including an empty one, gets the document icon.
        val icon = when {
            mime.startsWith("image/") || mime.startsWith("video/") -> R.drawable.sil_ic_shared_profile
            mime.startsWith("audio/") -> R.drawable.sil_ic_play_profile
            else -> R.drawable.sil_ic_document_shared
        }
        val size = formatSize(attachment.sizeBytes)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
            minimumHeight = dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
            setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 14)
            addView(ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)).apply { marginEnd = dp(context, 8) })
            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                SILKotlinTheme.applyRtl(this)
                addView(SILKotlinComponents.label(context, attachment.name, 14f, bold = true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.MIDDLE
                    // The name may take at most 60% of the screen width. Two lines with a middle
                    // ellipsis keep both the start and the extension end of a long name visible.
                    maxWidth = (context.resources.displayMetrics.widthPixels * 0.6f).toInt()
                })
                // The size line appears only for positive sizes, because formatSize returns an
                // empty string otherwise.
                if (size.isNotBlank()) addView(SILKotlinComponents.label(context, size.ltrIsolated(), 11f).apply { setTextColor(SILKotlinTheme.secondary) })
            }
            addView(texts)
            // The description joins the open-attachment phrase, the name and the size, leaving out
            // a blank size.
            contentDescription = listOf("فتح المرفق", attachment.name, size).filter { it.isNotBlank() }.joinToString("، ")
            isClickable = true
            isFocusable = true
            // The tap reports the attachment's id; the row does not open anything itself.
            setOnClickListener { listener.onAction(SILThreadPulseAction.OpenAttachment(attachment.id)) }
            SILSettingsFamilyViews.markAsButton(this)
        }
    }

    /**
     * A circle ringed by the story state; the loader fills the image over the title's first letter.
     */
    private fun avatar(
        context: Context,
        model: SILThreadPulseConversationModel,
        avatarLoader: SILThreadPulseAvatarLoader?,
        listener: SILThreadPulseActionListener,
    ): View {
        // The ring colour and width follow the story state: UNSEEN is drawn thickest with the
        // story accent, and NONE is drawn thinnest with the border colour.
        val (ringColor, ringWidth) = when (model.storyState) {
            SILThreadPulseStoryState.UNSEEN -> SILKotlinTheme.storyAccent to 3
            SILThreadPulseStoryState.SEEN -> SILKotlinTheme.secondary to 2
            SILThreadPulseStoryState.NONE -> SILKotlinTheme.border to 1
        }
        // ringedAvatar returns the outer frame and the inner image that the loader may fill.
        val (frame, image) = SILKotlinComponents.ringedAvatar(context, model.title, 18f, ringColor, ringWidth, 23)
        return frame.apply {
            // The loader is called only when a loader was given and the source is not blank;
            // otherwise the placeholder stays.
            if (model.avatarSource.isNotBlank()) avatarLoader?.load(model.avatarSource, image)
            // With a story the avatar opens it; otherwise it opens the profile like the title.
            val hasStory = model.storyState != SILThreadPulseStoryState.NONE
            // The spoken label names the title and says whether a new story, a seen story or only
            // the photo is behind the avatar.
            contentDescription = when (model.storyState) {
                SILThreadPulseStoryState.UNSEEN -> "عرض القصة الجديدة لـ${model.title}"
                SILThreadPulseStoryState.SEEN -> "عرض قصة ${model.title}"
                SILThreadPulseStoryState.NONE -> "الصورة الشخصية لـ${model.title}"
            }
            isClickable = true
            isFocusable = true
            // hasStory is fixed when the view is built, so a later change in story state needs a
            // new header.
            setOnClickListener {
                listener.onAction(if (hasStory) SILThreadPulseAction.OpenStory else SILThreadPulseAction.OpenProfile)
            }
            SILSettingsFamilyViews.markAsButton(this)
        }
    }

    /**
     * A white-tinted icon with 12 dp padding on every side, so the glyph sits inside the touch
     * square it is given.
     */
    private fun iconButton(context: Context, icon: Int, description: String, click: () -> Unit): ImageView =
        ImageView(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { click() }
            SILSettingsFamilyViews.markAsButton(this)
        }

    /**
     * Sizes use 1024-based units; zero or negative yields an empty string.
     */
    private fun formatSize(bytes: Long): String = when {
        // Example values: 512 gives "512 B". 1536 gives "1 KB", because integer division
        // truncates. 2621440 gives "2.5 MB". Locale.ROOT keeps the decimal point a period on every
        // device locale.
        bytes <= 0L -> ""
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "${bytes / 1024L} KB"
        else -> String.format(Locale.ROOT, "%.1f MB", bytes.toDouble() / (1024.0 * 1024.0))
    }

    /** Wraps the value in left-to-right isolate marks, so times and sizes keep their order. */
    private fun String.ltrIsolated(): String = if (isBlank()) "" else "\u2066$this\u2069"


    /**
     * Builds square layout params of the given dp size on both sides.
     */
    private fun square(context: Context, size: Int) = LinearLayout.LayoutParams(dp(context, size), dp(context, size))

    /**
     * Converts dp to pixels through SILKotlinTheme.
     */
    private fun dp(context: Context, value: Int): Int = SILKotlinTheme.dp(context, value)
}
