/*
 * Builds a settings page made of a header, a search field and filterable rows, and reports row
 * taps through SILSettingsScreenListener. create adds the fixed views once and keeps a single
 * sections column. render clears that column and refills it from SILSettingsReducer.filter, once
 * at build time and again after every search edit, so only the rows are rebuilt. row turns each
 * item into a horizontal card. The card's end view, spoken description, enabled state and
 * accessibility role depend on whether the item is an Action, a Toggle or a Retention item. The
 * model is never changed here; the typed text lives only in the search field.
 */
package com.solsalia.sil

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.jvm.JvmStatic

/**
 * Native renderer for the approved settings rows. A tapped row reports its SILSettingsItemId.
 */
object SILSettingsScreen {
    /**
     * Views appear in the order added: header, search field, then the sections that match the
     * search text, which starts as the model's query.
     */
    @JvmStatic
    fun create(
        context: Context,
        model: SILSettingsModel,
        accessibilityEnabled: Boolean,
        listener: SILSettingsScreenListener,
    ): View = SILSettingsFamilyViews.screen(context, accessibilityEnabled) { content ->
        content.addView(SILKotlinComponents.header(context, model.title, model.subtitle), SILSettingsFamilyViews.match())
        // The sections column is created before the search field because the text watcher captures
        // it. It is added to content only after the search field, which keeps the header, search,
        // sections order.
        val sections = SILSettingsFamilyViews.column(context)
        val search = SILKotlinComponents.largeSearch(context, "ابحث في الإعدادات").apply {
            setText(model.query)
            // Puts the cursor after the prefilled query. setText runs before the watcher is
            // attached, so it does not trigger a render.
            setSelection(text.length)
            // Every edit re-filters the sections below; the rest of the screen stays as it is.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable becomes an empty string, which is passed on to the filter as
                    // an empty query.
                    render(context, sections, model, s?.toString().orEmpty(), listener)
                }
            })
        }
        // Space of 4 and 8 goes through SILSettingsFamilyViews.spaced, which converts the values
        // with the context.
        content.addView(search, SILSettingsFamilyViews.spaced(context, 4, 8))
        content.addView(sections, SILSettingsFamilyViews.match())
        // This is the first fill of the sections column. The watcher was attached after setText,
        // so without this call the column would stay empty until the user typed.
        render(context, sections, model, model.query, listener)
    }

    private fun render(
        context: Context,
        container: LinearLayout,
        model: SILSettingsModel,
        query: String,
        listener: SILSettingsScreenListener,
    ) {
        // Drops the previous rows, so each render replaces the list instead of appending to it.
        container.removeAllViews()
        val sections = SILSettingsReducer.filter(model, query)
        // When the filter returns no sections, one notice replaces the list and the early return
        // skips the section loop.
        if (sections.isEmpty()) {
            container.addView(
                SILSettingsFamilyViews.notice(context, "لا توجد نتائج مطابقة", error = false),
                SILSettingsFamilyViews.spaced(context, 18, 8),
            )
            return
        }
        // Each section title is followed by its rows, in the order the reducer returned them.
        sections.forEach { section ->
            container.addView(SILSettingsFamilyViews.sectionTitle(context, section.title))
            section.items.forEach { item ->
                container.addView(row(context, item, listener), SILSettingsFamilyViews.spaced(context, 2, 4))
            }
        }
    }

    /**
     * Action rows show their badge, toggle rows a switch, and the retention row the selected
     * option's label. A toggle that is not available is shown dimmed and cannot be tapped.
     */
    private fun row(context: Context, item: SILSettingsItem, listener: SILSettingsScreenListener): View {
        // Only a Toggle whose available is false is disabled. Action and Retention rows are always
        // enabled. For example, Toggle(available = false) gives enabled = false, while any Action
        // gives true.
        val enabled = item !is SILSettingsItem.Toggle || item.available
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
            minimumHeight = dp(context, 72)
            setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        }
        val icon = ImageView(context).apply {
            // The drawable comes from the item id's SILSettingsIcon. It is decorative, so it is
            // hidden from accessibility and the card's description speaks for it.
            setImageResource(item.id.icon.drawableRes)
            imageTintList = ColorStateList.valueOf(SILKotlinTheme.primary)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        card.addView(icon, LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)).apply {
            marginEnd = dp(context, 14)
        })
        val texts = SILSettingsFamilyViews.column(context)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The subtitle line below is added only when
        // it is not blank.
        texts.addView(SILKotlinComponents.label(context, item.title, 16f, bold = true), LinearLayout.LayoutParams(-1, -2))
        if (item.subtitle.isNotBlank()) {
            texts.addView(SILKotlinComponents.label(context, item.subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, LinearLayout.LayoutParams(-1, -2))
        }
        // Zero width with weight 1 lets the text column take all the space left between the icon
        // and the end view.
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // value is the text form of the row's state. Both the end pill and the spoken description
        // use it. A toggle gets an on or off word even though a switch is drawn instead of that
        // word.
        val value = when (item) {
            is SILSettingsItem.Action -> item.badge
            is SILSettingsItem.Toggle -> if (item.enabled) "مفعّل" else "متوقف"
            is SILSettingsItem.Retention -> item.selected.label
        }
        // The end view is a switch for toggles. Other rows get a pill label only when value is not
        // blank; otherwise end is null and nothing is added.
        val end = if (item is SILSettingsItem.Toggle) {
            Switch(context).apply {
                isChecked = item.enabled
                // A disabled switch is drawn dimmed on top of the row's own reduced alpha.
                isEnabled = item.available
                // The row handles the tap and announces the state, so the switch itself is only
                // drawn.
                isClickable = false
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // The thumb tint follows the on or off state, while the track keeps the border
                // colour.
                thumbTintList = ColorStateList.valueOf(if (item.enabled) SILKotlinTheme.accent else SILKotlinTheme.secondary)
                trackTintList = ColorStateList.valueOf(SILKotlinTheme.border)
            }
        } else if (value.isNotBlank()) {
            SILKotlinComponents.label(context, value, 13f, bold = true).apply {
                setTextColor(SILKotlinTheme.secondary)
                setPadding(dp(context, 10), dp(context, 2), dp(context, 10), dp(context, 2))
                background = SILNativeTheme.shape(context, SILKotlinTheme.raised, SILKotlinTheme.border, 1, 12)
            }
        } else null
        end?.let {
            card.addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 8) })
        }
        // The unavailable word is added only for disabled toggles.
        val unavailable = if (enabled) "" else "غير متاح"
        // Blank parts are dropped before joining with an Arabic comma. For example, title "A", an
        // empty subtitle and badge "B" give "A، B".
        card.contentDescription = listOf(item.title, item.subtitle, value, unavailable)
            .filter { it.isNotBlank() }
            .joinToString("، ")
        // enabled drives enabled, clickable and focusable together, so a disabled row takes
        // neither taps nor focus.
        card.isEnabled = enabled
        card.isClickable = enabled
        card.isFocusable = enabled
        // Disabled rows are drawn at 45% opacity.
        card.alpha = if (enabled) 1f else 0.45f
        // setOnClickListener makes the row clickable again, so the enabled guard blocks taps on an
        // unavailable toggle.
        card.setOnClickListener { if (enabled) listener.onAction(item.id) }
        // The delegate changes only the role and check state reported to accessibility services;
        // the description set above is kept.
        ViewCompat.setAccessibilityDelegate(card, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Toggle rows are announced as switches with their on/off state, other rows as
                // buttons.
                if (item is SILSettingsItem.Toggle) {
                    info.className = Switch::class.java.name
                    info.isCheckable = true
                    info.isChecked = item.enabled
                } else {
                    info.className = Button::class.java.name
                }
            }
        })
        return card
    }


    /**
     * Converts dp to pixels through SILKotlinTheme.
     */
    private fun dp(context: Context, value: Int): Int = SILKotlinTheme.dp(context, value)
}
