package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Shared view builders of the settings family screens (settings, account management, encryption
 * and recovery): a right-to-left scrolling column of cards in the SILKotlinTheme colours.
 */
internal object SILSettingsFamilyViews {
    /**
     * Builds the root and hands its content column to [build]. With accessibility off, the whole
     * tree is hidden from accessibility services.
     */
    fun screen(context: Context, accessibilityEnabled: Boolean, build: (LinearLayout) -> Unit): View {
        val root = FrameLayout(context).apply {
            setBackgroundColor(SILKotlinTheme.background)
            SILKotlinTheme.applyRtl(this)
            importantForAccessibility =
                if (accessibilityEnabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            clipToPadding = false
        }
        val content = column(context)
        // Side inset that keeps the content at most 720dp wide on large screens.
        val extra = ((context.resources.configuration.screenWidthDp - SILKotlinTheme.CONTENT_MAX_WIDTH_DP) / 2).coerceAtLeast(0)
        content.setPadding(dp(context, 16 + extra), dp(context, 8), dp(context, 16 + extra), dp(context, 32))
        build(content)
        scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        return root
    }

    /**
     * Back button and screen title. The back button is disabled while the screen is busy.
     */
    fun header(context: Context, title: String, enabled: Boolean = true, listener: () -> Unit): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
        }
        val back = ImageView(context).apply {
            setImageResource(R.drawable.sil_ic_back_profile)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
            contentDescription = "رجوع"
            setEnabledState(this, enabled)
            // setOnClickListener turns clickability back on, so this guard keeps a disabled back
            // button from dispatching.
            setOnClickListener { if (enabled) listener() }
        }
        markAsButton(back)
        val size = dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
        row.addView(back, LinearLayout.LayoutParams(size, size))
        val titleView = SILKotlinComponents.label(context, title, 24f, bold = true).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        }
        row.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 12) })
        return row
    }

    fun sectionTitle(context: Context, text: String): TextView {
        return SILKotlinComponents.label(context, text, 18f, bold = true).apply {
            setPadding(dp(context, 4), dp(context, 12), dp(context, 4), dp(context, 8))
            // Marking section titles as headings lets screen reader users jump between sections.
            ViewCompat.setAccessibilityHeading(this, true)
        }
    }

    /**
     * A tappable card. danger draws the title and icon in the accent colour; primary fills the
     * card with the accent colour instead.
     */
    fun actionCard(
        context: Context,
        title: String,
        subtitle: String,
        icon: Int,
        danger: Boolean = false,
        primary: Boolean = false,
        enabled: Boolean = true,
        listener: () -> Unit,
    ): View {
        val fill = if (primary) SILKotlinTheme.accent else SILKotlinTheme.surface
        val tone = if (danger && !primary) SILKotlinTheme.accent else SILKotlinTheme.primary
        val card = row(context, fill)
        card.addView(iconView(context, icon, tone), iconParams(context))
        val texts = column(context)
        texts.addView(SILKotlinComponents.label(context, title, 16f, bold = true).apply { setTextColor(tone) }, match())
        texts.addView(SILKotlinComponents.label(context, subtitle, 13f).apply {
            setTextColor(if (primary) SILKotlinTheme.primary else SILKotlinTheme.secondary)
        }, match())
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        card.contentDescription = "$title، $subtitle"
        setEnabledState(card, enabled)
        // The enabled guard is what blocks taps, since setOnClickListener makes the card clickable.
        card.setOnClickListener { if (enabled) listener() }
        markAsButton(card)
        return card
    }

    /**
     * A passive card read as one stop; a blank value and a null icon are left out.
     */
    fun infoCard(context: Context, title: String, subtitle: String, value: String = "", icon: Int? = null): View {
        val card = row(context, SILKotlinTheme.surface)
        icon?.let { card.addView(iconView(context, it, SILKotlinTheme.primary), iconParams(context)) }
        val texts = column(context)
        texts.addView(SILKotlinComponents.label(context, title, 16f, bold = true), match())
        texts.addView(SILKotlinComponents.label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, match())
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        if (value.isNotBlank()) {
            card.addView(pill(context, value, danger = false), LinearLayout.LayoutParams(-2, -2).apply {
                marginStart = dp(context, 8)
            })
        }
        card.contentDescription = listOf(title, subtitle, value).filter { it.isNotBlank() }.joinToString("، ")
        card.isFocusable = true
        return card
    }

    /**
     * The large status card at the top of a screen; danger switches its border and badge to the
     * accent colour.
     */
    fun statusHero(context: Context, title: String, subtitle: String, badge: String, danger: Boolean): View {
        val card = column(context).apply {
            minimumHeight = dp(context, 104)
            setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 14))
            background = SILNativeTheme.shape(
                context,
                SILKotlinTheme.surface,
                if (danger) SILKotlinTheme.accent else SILKotlinTheme.border,
                1,
                28,
            )
        }
        if (badge.isNotBlank()) {
            card.addView(pill(context, badge, danger), LinearLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.START
                bottomMargin = dp(context, 8)
            })
        }
        card.addView(SILKotlinComponents.label(context, title, 20f, bold = true), match())
        card.addView(SILKotlinComponents.label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, match())
        card.contentDescription = listOf(title, subtitle, badge).filter { it.isNotBlank() }.joinToString("، ")
        card.isFocusable = true
        // A polite live region announces the new status when the screen is rebuilt.
        card.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        return card
    }

    /**
     * A short message line; error draws it in the accent colour.
     */
    fun notice(context: Context, text: String, error: Boolean): View {
        return SILKotlinComponents.label(context, text, 13f).apply {
            setTextColor(if (error) SILKotlinTheme.accent else SILKotlinTheme.secondary)
            setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4))
            contentDescription = text
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    fun match(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2)

    fun spaced(context: Context, top: Int, bottom: Int): LinearLayout.LayoutParams {
        return match().apply {
            topMargin = dp(context, top)
            bottomMargin = dp(context, bottom)
        }
    }

    private fun row(context: Context, fill: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        SILKotlinTheme.applyRtl(this)
        minimumHeight = dp(context, 72)
        setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
        background = SILNativeTheme.shape(context, fill, SILKotlinTheme.border, 1, 24)
    }

    private fun iconView(context: Context, icon: Int, tint: Int): ImageView = ImageView(context).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(tint)
        // Decorative: the card's description carries the meaning.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun iconParams(context: Context): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)).apply { marginEnd = dp(context, 14) }

    private fun pill(context: Context, text: String, danger: Boolean): TextView {
        return SILKotlinComponents.label(context, text, 12f, bold = true).apply {
            setTextColor(if (danger) SILKotlinTheme.accent else SILKotlinTheme.secondary)
            setPadding(dp(context, 10), dp(context, 2), dp(context, 10), dp(context, 2))
            background = SILNativeTheme.shape(
                context,
                SILKotlinTheme.raised,
                if (danger) SILKotlinTheme.accent else SILKotlinTheme.border,
                1,
                12,
            )
        }
    }

    /**
     * Disabled controls lose click and focus and are dimmed to 45% opacity.
     */
    private fun setEnabledState(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.isClickable = enabled
        view.isFocusable = enabled
        view.alpha = if (enabled) 1f else 0.45f
    }

    fun markAsButton(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
    }

    fun column(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        SILKotlinTheme.applyRtl(this)
    }


    private fun dp(context: Context, value: Int): Int = SILKotlinTheme.dp(context, value)
}
