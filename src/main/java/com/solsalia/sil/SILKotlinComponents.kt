/*
 * Builds themed Android views in code for screens that render on the main thread: icon buttons,
 * headers, search fields, section titles, model-driven rows, status panels and avatars. Colours,
 * touch-target size and dp conversion come from SILKotlinTheme. Bordered backgrounds come from
 * capsule, which wraps SILNativeTheme.shape. Rows and status actions send taps to a
 * SILUiActionDispatcher by action id, while iconButton takes a plain lambda. The object keeps no
 * state, and each call returns a new, unattached view.
 */
package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.BidiFormatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object SILKotlinComponents {
    fun iconButton(
        context: Context,
        icon: Int,
        label: String,
        accent: Boolean = false,
        selected: Boolean = false,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): ImageButton = ImageButton(context).apply {
        // Both minimums sit at the touch-target size, so a small icon inside 12 dp of padding on
        // every side still gives a full-size tap area.
        minimumWidth = SILKotlinTheme.dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
        minimumHeight = SILKotlinTheme.dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
        setPadding(
            SILKotlinTheme.dp(context, 12),
            SILKotlinTheme.dp(context, 12),
            SILKotlinTheme.dp(context, 12),
            SILKotlinTheme.dp(context, 12)
        )
        setImageResource(icon)
        // The accent tint marks both accent and selected buttons, and every other button is tinted
        // primary.
        imageTintList = ColorStateList.valueOf(
            if (accent || selected) SILKotlinTheme.accent else SILKotlinTheme.primary
        )
        background = capsule(context, if (selected) SILKotlinTheme.raised else SILKotlinTheme.surface)
        this.contentDescription = label
        // A disabled button is dimmed to 45% opacity and drops clickable, focusable and enabled
        // state. The click listener is still attached in both cases.
        isClickable = enabled
        isFocusable = enabled
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.45f
        setOnClickListener { onClick() }
    }

    fun header(context: Context, title: String, subtitle: String): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
        // The RTL setup is applied to the container before the children are added, so START
        // gravity follows the layout direction.
        SILKotlinTheme.applyRtl(this)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        addView(label(context, title, 24f, true), matchWidth())
        // A blank subtitle adds no view, so the header holds either one or two text views.
        if (subtitle.isNotBlank()) {
            addView(label(context, subtitle, 13f, false).apply { setTextColor(SILKotlinTheme.secondary) }, matchWidth())
        }
    }

    fun largeSearch(context: Context, hint: String): EditText = EditText(context).apply {
        this.hint = hint
        setTextColor(SILKotlinTheme.primary)
        setHintTextColor(SILKotlinTheme.secondary)
        textSize = 17f
        minHeight = dp(SILKotlinTheme.TOUCH_TARGET_DP)
        // Vertical padding is zero, so the touch-target minimum height alone sets the field's
        // height.
        setPadding(dp(16), 0, dp(16), 0)
        background = capsule(context, SILKotlinTheme.raised)
        SILKotlinTheme.applyArabicText(this)
    }

    fun sectionTitle(context: Context, title: String): View = LinearLayout(context).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        orientation = LinearLayout.HORIZONTAL
        SILKotlinTheme.applyRtl(this)
        setPadding(dp(16), dp(16), dp(16), dp(8))
        // This is a 2×20 dp accent bar. marginEnd keeps the gap on the title side in either
        // direction, and the title's weight of 1 fills the remaining width.
        addView(View(context).apply { setBackgroundColor(SILKotlinTheme.accent) }, LinearLayout.LayoutParams(dp(2), dp(20)).apply {
            marginEnd = dp(8)
        })
        addView(label(context, title, 19f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    fun capsuleRow(
        context: Context,
        model: SILCapsuleRowModel,
        dispatcher: SILUiActionDispatcher,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minimumHeight = dp(SILKotlinTheme.TOUCH_TARGET_DP)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = capsule(context, SILKotlinTheme.surface)
        // The row's tag carries the model id.
        tag = model.id
        // Only rows whose model has an action become clickable and focusable. The spoken
        // description joins the non-blank parts with an Arabic comma, so title "A", blank
        // subtitle, value "B" and label "C" give "A، B، C".
        model.action?.let { action ->
            isClickable = true
            isFocusable = true
            contentDescription = listOf(model.title, model.subtitle, model.value, action.label)
                .filter { it.isNotBlank() }
                .joinToString("، ")
            setOnClickListener { dispatcher.dispatch(action.id) }
        }
        addView(label(context, model.title, 16f, true), matchWidth())
        if (model.subtitle.isNotBlank()) {
            addView(label(context, model.subtitle, 13f, false).apply { setTextColor(SILKotlinTheme.secondary) }, matchWidth())
        }
        if (model.value.isNotBlank()) {
            addView(label(context, model.value, 13f, false).apply {
                // A row without an action counts as non-destructive, so its value is shown in the
                // secondary colour.
                val destructive = model.action?.destructive == true
                setTextColor(if (destructive) SILKotlinTheme.accent else SILKotlinTheme.secondary)
                // The value's text direction comes from the model rather than from the surrounding
                // layout.
                SILKotlinTheme.applyDirectionalValue(this, model.valueDirection)
            }, matchWidth())
        }
    }

    fun status(context: Context, state: SILScreenState, dispatcher: SILUiActionDispatcher): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(8), dp(16), dp(8))
        // Loading and Busy reserve 160 dp of height. Every other state may shrink to 2 dp, which
        // is the height of the Refreshing bar.
        minimumHeight = if (state is SILScreenState.Loading || state is SILScreenState.Busy) dp(160) else dp(2)
        // The polite live region lets screen readers announce the new status content once they
        // finish speaking.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        when (state) {
            is SILScreenState.Loading -> {
                // The placeholder bars are hidden from accessibility, so the focusable container
                // speaks the loading message instead.
                contentDescription = state.message
                isFocusable = true
                // This draws three 12 dp placeholder bars whose widths shrink by 32 dp each time:
                // 220, 188 and 156 dp.
                repeat(3) { index ->
                    addView(View(context).apply {
                        background = capsule(context, SILKotlinTheme.raised, 8)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(dp(220 - index * 32), dp(12)).apply { setMargins(0, dp(6), 0, dp(6)) })
                }
            }
            SILScreenState.Refreshing -> addView(View(context).apply {
                setBackgroundColor(SILKotlinTheme.accent)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)))
            is SILScreenState.Empty -> {
                addView(label(context, state.title, 15f, true))
                if (state.description.isNotBlank()) addView(label(context, state.description, 13f, false))
                state.action?.let { addView(statusAction(context, it, dispatcher)) }
            }
            is SILScreenState.SearchEmpty -> {
                // A non-blank query is wrapped for an RTL context, so a left-to-right query does
                // not reorder the fixed message around it. A blank query adds no suffix at all.
                val query = state.query.takeIf { it.isNotBlank() }?.let { ": ${BidiFormatter.getInstance(true).unicodeWrap(it)}" }.orEmpty()
                addView(label(context, "لا توجد نتائج مطابقة$query", 15f, false))
                state.clearAction?.let { addView(statusAction(context, it, dispatcher)) }
            }
            is SILScreenState.Error -> {
                addView(label(context, state.message, 15f, false))
                state.retryAction?.let { addView(statusAction(context, it, dispatcher)) }
            }
            is SILScreenState.Offline -> {
                addView(label(context, state.message, 15f, false))
                state.retryAction?.let { addView(statusAction(context, it, dispatcher)) }
            }
            // Success adds no children, which leaves an empty container.
            SILScreenState.Success -> Unit
            is SILScreenState.Busy -> addView(label(context, state.message, 15f, false))
        }
    }

    fun avatarStory(context: Context, placeholder: String, hasStory: Boolean): View = FrameLayout(context).apply {
        // The 64 dp circle is made by a radius of 32 dp, which is half the size.
        val size = dp(64)
        layoutParams = ViewGroup.LayoutParams(size, size)
        background = capsule(context, if (hasStory) SILKotlinTheme.storyAccent else SILKotlinTheme.border, 32)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // A story shows a 3 dp ring and no story shows a 1 dp ring. The inner label shrinks by
        // twice the ring, to 58 or 62 dp, and is centred so the coloured background shows around
        // it.
        val ring = if (hasStory) 3 else 1
        addView(label(context, placeholder, 22f, true).apply {
            gravity = Gravity.CENTER
            background = capsule(context, SILKotlinTheme.raised, 30)
        }, FrameLayout.LayoutParams(size - dp(ring * 2), size - dp(ring * 2), Gravity.CENTER))
    }

    /**
     * A circle ringed in ringColor with the name's first letter under an image view, returned for
     * the caller to load the avatar into.
     */
    internal fun ringedAvatar(context: Context, name: String, size: Float, ringColor: Int, ringWidth: Int, radius: Int): Pair<FrameLayout, ImageView> {
        // The frame's background draws the ring. The inset is ringWidth + 2 in dp, so a ringWidth
        // of 2 keeps both children 4 dp inside the frame.
        val frame = FrameLayout(context).apply { background = SILNativeTheme.shape(context, SILKotlinTheme.raised, ringColor, ringWidth, radius) }
        val inset = SILKotlinTheme.dp(context, ringWidth + 2)
        fun inside() = FrameLayout.LayoutParams(-1, -1).apply { setMargins(inset, inset, inset, inset) }
        // The trimmed name's first character is the fallback letter, and a blank name leaves the
        // label empty.
        frame.addView(label(context, name.trim().take(1), size, true).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, inside())
        // The image is added after the letter, so it draws on top. Until something is loaded into
        // it, its transparent shape lets the letter show through.
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = SILNativeTheme.shape(context, Color.TRANSPARENT, Color.TRANSPARENT, 0, radius)
            // Clipping to the background outline trims loaded bitmaps to the same rounded shape as
            // the ring.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        frame.addView(image, inside())
        return frame to image
    }

    internal fun label(context: Context, text: String, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(SILKotlinTheme.primary)
            // Every label goes through the theme's text setup, with the bold flag passed along to
            // it.
            SILKotlinTheme.applyArabicText(this, bold)
        }

    private fun statusAction(
        context: Context,
        action: SILScreenAction,
        dispatcher: SILUiActionDispatcher,
    ): TextView = label(context, action.label, 15f, true).apply {
        // Status actions are plain text views that are given touch-target height, focus and click
        // handling. Their taps are sent to the dispatcher by action id.
        minimumHeight = dp(SILKotlinTheme.TOUCH_TARGET_DP)
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        contentDescription = action.label
        // Destructive actions are shown in the accent colour.
        setTextColor(if (action.destructive) SILKotlinTheme.accent else SILKotlinTheme.primary)
        setOnClickListener { dispatcher.dispatch(action.id) }
    }

    /**
     * Every capsule has a border of width 1 in the theme border colour, and the radius defaults to
     * the capsule radius.
     */
    private fun capsule(context: Context, fill: Int, radius: Int = SILKotlinTheme.CAPSULE_RADIUS_DP): GradientDrawable =
        SILNativeTheme.shape(context, fill, SILKotlinTheme.border, 1, radius)

    /**
     * This converts dp to pixels using the receiving view's context, so it is only usable inside
     * apply blocks on views.
     */
    private fun View.dp(value: Int) = SILKotlinTheme.dp(context, value)

    /**
     * Each call builds new layout params with full width and wrapped height.
     */
    private fun matchWidth() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}
