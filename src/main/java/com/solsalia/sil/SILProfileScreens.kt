package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * Builds the contact profile, the own profile and the profile editor as plain columns; the caller
 * wraps them in its own scroll view. Every action reaches the listener with the current name and
 * bio.
 */
internal object SILProfileScreens {
    const val OWN_EDIT_ACTION = "own-profile-edit"
    const val EDIT_SAVE_ACTION = "edit-profile-save"

    @JvmStatic
    fun contact(context: Context, model: SILContactProfileModel, listener: SILProfileScreenListener): View {
        val content = page(context)
        content.addView(header(context, model.title, model.subtitle), SILSettingsFamilyViews.match())
        when (model.state) {
            SILContactProfileState.LOADING -> content.addView(statusMessage(context, "جارٍ تحميل الملف الشخصي…"), SILSettingsFamilyViews.spaced(context, 24, 8))
            SILContactProfileState.ERROR -> {
                content.addView(statusMessage(context, model.error.ifBlank { "تعذر تحميل الملف الشخصي" }), SILSettingsFamilyViews.spaced(context, 24, 8))
                content.addView(actionButton(context, "إعادة المحاولة", model.retryAction) {
                    listener.onAction(model.retryAction, model.name, model.bio)
                }, SILSettingsFamilyViews.spaced(context, 8, 8))
            }
            SILContactProfileState.CONTENT -> {
                // An unseen story gets the story accent ring, a seen one a muted ring.
                val (ringColor, ringWidth) = when (model.storyState) {
                    "unseen" -> SILKotlinTheme.storyAccent to 3
                    "seen" -> SILKotlinTheme.secondary to 2
                    else -> SILKotlinTheme.border to 1
                }
                val avatar = avatar(context, model.name, model.avatarUrl, ringColor, ringWidth, listener)
                // With a story the avatar opens it, so it becomes a button for that story.
                if (model.hasStory) {
                    avatar.contentDescription = "عرض قصة ${model.name.ifBlank { "مستخدم صِل" }}"
                    avatar.isClickable = true
                    avatar.isFocusable = true
                    avatar.setOnClickListener { listener.onAction(model.storyAction, model.name, model.bio) }
                    SILSettingsFamilyViews.markAsButton(avatar)
                }
                content.addView(avatar, centered(context, 96, 12))
                content.addView(centeredLabel(context, model.name, 22f, bold = true), SILSettingsFamilyViews.spaced(context, 10, 0))
                if (model.badge.isNotBlank()) {
                    content.addView(SILKotlinComponents.label(context, model.badge, 12f, bold = true).apply {
                        gravity = Gravity.CENTER
                        setPadding(dp(context, 12), dp(context, 3), dp(context, 12), dp(context, 3))
                        background = SILNativeTheme.shape(context, SILKotlinTheme.raised, SILKotlinTheme.border, 1, 14)
                    }, LinearLayout.LayoutParams(-2, -2).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = dp(context, 6)
                    })
                }
                if (model.phone.isNotBlank()) content.addView(phoneLabel(context, model.phone), SILSettingsFamilyViews.spaced(context, 6, 0))
                if (model.presence.isNotBlank()) {
                    content.addView(centeredLabel(context, model.presence, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, SILSettingsFamilyViews.spaced(context, 2, 0))
                }
                if (model.bio.isNotBlank()) content.addView(infoCard(context, "النبذة", model.bio), SILSettingsFamilyViews.spaced(context, 16, 0))
                content.addView(actionButton(context, "مراسلة", model.messageAction) {
                    listener.onAction(model.messageAction, model.name, model.bio)
                }, SILSettingsFamilyViews.spaced(context, 16, 0))
                if (model.hasStory) {
                    content.addView(actionButton(context, "عرض القصة", model.storyAction) {
                        listener.onAction(model.storyAction, model.name, model.bio)
                    }, SILSettingsFamilyViews.spaced(context, 8, 0))
                }
                if (model.hasShared) {
                    content.addView(actionCard(context, R.drawable.sil_ic_shared_profile, "الملفات المشتركة", model.sharedSummary, model.sharedAction) {
                        listener.onAction(model.sharedAction, model.name, model.bio)
                    }, SILSettingsFamilyViews.spaced(context, 12, 0))
                }
            }
        }
        return content
    }

    @JvmStatic
    fun own(context: Context, model: SILOwnProfileModel, listener: SILProfileScreenListener): View {
        val content = page(context)
        content.addView(header(context, model.title, model.subtitle), SILSettingsFamilyViews.match())
        content.addView(avatar(context, model.name, model.avatarUrl, SILKotlinTheme.border, 1, listener), centered(context, 96, 12))
        content.addView(centeredLabel(context, model.name, 22f, bold = true), SILSettingsFamilyViews.spaced(context, 10, 0))
        if (model.phone.isNotBlank()) content.addView(phoneLabel(context, model.phone), SILSettingsFamilyViews.spaced(context, 6, 0))
        content.addView(infoCard(context, "النبذة", model.bio.ifBlank { "لم تُضف نبذة بعد" }), SILSettingsFamilyViews.spaced(context, 16, 0))
        content.addView(actionButton(context, "تعديل الملف الشخصي", OWN_EDIT_ACTION) {
            listener.onAction(OWN_EDIT_ACTION, model.name, model.bio)
        }, SILSettingsFamilyViews.spaced(context, 16, 0))
        return content
    }

    @JvmStatic
    fun edit(context: Context, model: SILProfileEditModel, listener: SILProfileScreenListener): View {
        val content = page(context)
        content.addView(header(context, model.title, model.subtitle), SILSettingsFamilyViews.match())
        content.addView(avatar(context, model.name, model.avatarUrl, SILKotlinTheme.border, 1, listener), centered(context, 96, 12))
        // While busy, both fields and the save button are disabled.
        val enabled = !model.busy
        val name = field(context, "اسم العرض", model.name, enabled, multiLine = false)
        val bio = field(context, "النبذة", model.bio, enabled, multiLine = true)
        content.addView(fieldTitle(context, "اسم العرض"), SILSettingsFamilyViews.spaced(context, 16, 4))
        content.addView(name, SILSettingsFamilyViews.match())
        content.addView(fieldTitle(context, "النبذة"), SILSettingsFamilyViews.spaced(context, 12, 4))
        content.addView(bio, SILSettingsFamilyViews.match())
        val validation = SILKotlinComponents.label(context, "", 13f).apply {
            setTextColor(SILKotlinTheme.accent)
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        content.addView(validation, SILSettingsFamilyViews.spaced(context, 8, 0))
        if (model.notice.isNotBlank()) {
            content.addView(SILKotlinComponents.label(context, model.notice, 13f).apply {
                setTextColor(SILKotlinTheme.secondary)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }, SILSettingsFamilyViews.spaced(context, 8, 0))
        }
        val save = actionButton(context, if (model.busy) "جارٍ الحفظ…" else "حفظ", EDIT_SAVE_ACTION, enabled) {
            val currentName = name.text?.toString().orEmpty()
            val currentBio = bio.text?.toString().orEmpty()
            // An invalid draft shows its first failing rule and never reaches the listener.
            val message = SILProfileDraft(currentName, currentBio).validationMessage()
            validation.text = message.orEmpty()
            validation.visibility = if (message == null) View.GONE else View.VISIBLE
            if (message == null) listener.onAction(EDIT_SAVE_ACTION, currentName, currentBio)
        }
        content.addView(save, SILSettingsFamilyViews.spaced(context, 16, 0))
        return content
    }

    /**
     * The column every profile screen is built in: black, right-to-left, at most 720dp of content.
     */
    private fun page(context: Context): LinearLayout = SILSettingsFamilyViews.column(context).apply {
        setBackgroundColor(SILKotlinTheme.background)
        val extra = ((context.resources.configuration.screenWidthDp - SILKotlinTheme.CONTENT_MAX_WIDTH_DP) / 2).coerceAtLeast(0)
        setPadding(dp(context, 16 + extra), dp(context, 8), dp(context, 16 + extra), dp(context, 32))
    }

    private fun header(context: Context, title: String, subtitle: String): View = SILSettingsFamilyViews.column(context).apply {
        setPadding(0, dp(context, 12), 0, dp(context, 4))
        addView(SILKotlinComponents.label(context, title, 24f, bold = true).apply { ViewCompat.setAccessibilityHeading(this, true) }, SILSettingsFamilyViews.match())
        if (subtitle.isNotBlank()) addView(SILKotlinComponents.label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, SILSettingsFamilyViews.match())
    }

    /**
     * A ringed circle with the name's first letter; the listener gets the image view to load the
     * avatar into when a source exists.
     */
    private fun avatar(
        context: Context,
        name: String,
        source: String,
        ringColor: Int,
        ringWidth: Int,
        listener: SILProfileScreenListener,
    ): FrameLayout {
        val (frame, image) = SILKotlinComponents.ringedAvatar(context, name, 34f, ringColor, ringWidth, 48)
        frame.contentDescription = "الصورة الشخصية لـ${name.ifBlank { "مستخدم صِل" }}"
        if (source.isNotBlank()) listener.onAvatarTarget(source, image)
        return frame
    }

    private fun phoneLabel(context: Context, phone: String): TextView = SILKotlinComponents.label(context, phone, 15f).apply {
        setTextColor(SILKotlinTheme.secondary)
        // Forced left-to-right so the "+" and digit groups keep their order.
        SILKotlinTheme.applyDirectionalValue(this, SILTextDirection.LTR)
        gravity = Gravity.CENTER
    }

    private fun infoCard(context: Context, title: String, body: String): View = SILSettingsFamilyViews.column(context).apply {
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        addView(SILKotlinComponents.label(context, title, 13f, bold = true).apply { setTextColor(SILKotlinTheme.secondary) }, SILSettingsFamilyViews.match())
        addView(SILKotlinComponents.label(context, body, 15f).apply {
            SILKotlinTheme.applyDirectionalValue(this, SILTextDirection.NATURAL)
        }, SILSettingsFamilyViews.match())
        contentDescription = "$title، $body"
        isFocusable = true
    }

    private fun actionCard(
        context: Context,
        icon: Int,
        title: String,
        subtitle: String,
        id: String,
        click: () -> Unit,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        SILKotlinTheme.applyRtl(this)
        minimumHeight = dp(context, 64)
        setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
        background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        addView(ImageView(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)).apply { marginEnd = dp(context, 12) })
        val texts = SILSettingsFamilyViews.column(context)
        texts.addView(SILKotlinComponents.label(context, title, 16f, bold = true), SILSettingsFamilyViews.match())
        texts.addView(SILKotlinComponents.label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, SILSettingsFamilyViews.match())
        addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        tag = id
        contentDescription = "$title، $subtitle"
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
        SILSettingsFamilyViews.markAsButton(this)
    }

    private fun actionButton(
        context: Context,
        text: String,
        id: String,
        enabled: Boolean = true,
        click: () -> Unit,
    ): TextView = SILKotlinComponents.label(context, text, 15f, bold = true).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
        setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
        background = SILNativeTheme.shape(context, SILKotlinTheme.raised, SILKotlinTheme.border, 1, 24)
        // The action id doubles as the tag, so a test finds each action by it.
        tag = id
        isEnabled = enabled
        isClickable = enabled
        isFocusable = enabled
        alpha = if (enabled) 1f else 0.45f
        contentDescription = text
        // setOnClickListener turns clickability back on, so the guard keeps a disabled button
        // silent.
        setOnClickListener { if (enabled) click() }
        SILSettingsFamilyViews.markAsButton(this)
    }

    private fun field(context: Context, hint: String, value: String, enabled: Boolean, multiLine: Boolean): EditText =
        EditText(context).apply {
            this.hint = hint
            setText(value)
            textSize = 16f
            setTextColor(SILKotlinTheme.primary)
            setHintTextColor(SILKotlinTheme.secondary)
            inputType = if (multiLine) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            if (multiLine) maxLines = 5 else isSingleLine = true
            minimumHeight = dp(context, 52)
            setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            SILKotlinTheme.applyArabicText(this)
        }

    private fun fieldTitle(context: Context, text: String): TextView =
        SILKotlinComponents.label(context, text, 13f, bold = true).apply {
            setTextColor(SILKotlinTheme.secondary)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private fun statusMessage(context: Context, message: String): View = SILKotlinComponents.label(context, message, 14f).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 96)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        contentDescription = message
    }

    private fun centeredLabel(context: Context, value: String, size: Float, bold: Boolean = false): TextView =
        SILKotlinComponents.label(context, value, size, bold).apply { gravity = Gravity.CENTER }


    private fun centered(context: Context, size: Int, top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(dp(context, size), dp(context, size)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(context, top)
        }

    private fun dp(context: Context, value: Int): Int = SILKotlinTheme.dp(context, value)
}
