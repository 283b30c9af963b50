/*
 * Builds the linked-devices screen as an Android view tree in code, from one
 * SILDevicesScreenModel. create stacks a header and a status card, then adds one body chosen by
 * the model state: a loading message, a retry panel for the empty and error states, or device,
 * request and reset sections for the content and busy states. Every control sends its click
 * through dispatch, which passes an action to the listener only when SILDevicesRequestPolicy
 * accepts it for the current model. The object keeps no fields, and the views never observe the
 * model, so the tree shows the model as it was when create ran.
 */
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
import kotlin.jvm.JvmStatic

object SILDevicesScreen {
    @JvmStatic
    fun create(
        context: Context,
        model: SILDevicesScreenModel,
        accessibilityEnabled: Boolean,
        listener: SILDevicesActionListener,
    ): View {
        // With accessibility off, NO_HIDE_DESCENDANTS hides the root and every child from
        // accessibility services. With it on, AUTO leaves each view to decide for itself.
        val root = FrameLayout(context).apply {
            setBackgroundColor(SILKotlinTheme.background)
            SILKotlinTheme.applyRtl(this)
            importantForAccessibility =
                if (accessibilityEnabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // isFillViewport stretches short content, such as the 180dp retry panel, to the viewport
        // height, so the centred gravity of that panel has room to act.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            clipToPadding = false
        }
        val content = column(context)
        // Side inset that keeps the content at most 720dp wide on large screens.
        val extra = ((context.resources.configuration.screenWidthDp - SILKotlinTheme.CONTENT_MAX_WIDTH_DP) / 2).coerceAtLeast(0)
        // Integer division splits the surplus width evenly, and a negative result is clamped to
        // zero. For example, with a 720dp limit on a 1000dp-wide screen, extra is 140 and each
        // side gets 156dp. On a 400dp phone, (400 - 720) / 2 = -160 becomes 0, so each side gets
        // the base 16dp.
        content.setPadding(dp(context, 16 + extra), dp(context, 8), dp(context, 16 + extra), dp(context, 32))
        content.addView(header(context, model, listener), match())
        content.addView(statusCard(context, model), spaced(context, 6, 10))
        // Only one body is added. LOADING, EMPTY and ERROR each show a single centred panel, with
        // a built-in fallback when model.message is blank. CONTENT and BUSY share renderContent,
        // which checks the difference between them itself.
        when (model.state) {
            SILDevicesScreenState.LOADING -> content.addView(
                statusMessage(context, model.message.ifBlank { "جارٍ تحميل الأجهزة…" }),
                spaced(context, 18, 8),
            )
            SILDevicesScreenState.EMPTY -> content.addView(
                retryState(context, "لا توجد أجهزة", model.message.ifBlank { "لم يُعثر على جهاز مرتبط" }, model, listener),
                spaced(context, 18, 8),
            )
            SILDevicesScreenState.ERROR -> content.addView(
                retryState(context, "تعذر تحميل الأجهزة", model.message.ifBlank { "حاول مرة أخرى" }, model, listener),
                spaced(context, 18, 8),
            )
            SILDevicesScreenState.CONTENT, SILDevicesScreenState.BUSY -> renderContent(context, content, model, listener)
        }
        scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        return root
    }

    private fun renderContent(
        context: Context,
        content: LinearLayout,
        model: SILDevicesScreenModel,
        listener: SILDevicesActionListener,
    ) {
        // In BUSY the lists stay visible, but the approve, reject and reset controls are built
        // disabled. The user therefore cannot start a second action from these controls while one
        // is still running.
        val enabled = model.state != SILDevicesScreenState.BUSY
        // The busy notice is added before the sections, so it shows directly under the status
        // card, above the lists.
        if (model.state == SILDevicesScreenState.BUSY) {
            content.addView(statusMessage(context, model.message.ifBlank { "جارٍ إكمال الإجراء…" }), spaced(context, 4, 8))
        }
        if (model.devices.isNotEmpty()) {
            // Each section is skipped when its list is empty, and its title carries the count.
            // With two devices, for example, the title ends in "(2)". Device cards are read-only
            // and have no actions.
            content.addView(sectionTitle(context, "الأجهزة المعتمدة (${model.devices.size})"), spaced(context, 10, 4))
            model.devices.forEach { device ->
                val role = when (device.slot) {
                    SILDeviceSlot.PRIMARY -> "الجهاز الرئيسي"
                    SILDeviceSlot.SECONDARY -> "الجهاز الإضافي"
                }
                // A device in the PRIMARY slot that is also the current device gets the primary
                // role text followed by the this-device marker. Any other device shows only its
                // role.
                val subtitle = role + if (device.isCurrent) " · هذا الجهاز" else ""
                val deviceLabel = device.label.ifBlank { "جهاز صِل" }
                content.addView(
                    infoCard(context, deviceLabel, subtitle),
                    spaced(context, 2, 4),
                )
            }
        }
        if (model.requests.isNotEmpty()) {
            content.addView(sectionTitle(context, "طلبات الاعتماد (${model.requests.size})"), spaced(context, 10, 4))
            model.requests.forEach { request ->
                content.addView(requestCard(context, request, model, enabled, listener), spaced(context, 2, 6))
            }
        }
        // The reset card appears only when the model allows it. Its click sends ResetOthers
        // through the same policy check as every other action.
        if (model.canResetOthers) {
            content.addView(sectionTitle(context, "إدارة الأجهزة"), spaced(context, 10, 4))
            content.addView(
                actionCard(
                    context,
                    "إعادة تعيين الأجهزة الأخرى",
                    "يُبقي هذا الجهاز ويسحب اعتماد بقية الأجهزة ويلغي طلبات الاعتماد القديمة",
                    destructive = true,
                    enabled = enabled,
                ) { dispatch(model, SILDevicesAction.ResetOthers, listener) },
                spaced(context, 2, 4),
            )
        }
    }

    private fun header(
        context: Context,
        model: SILDevicesScreenModel,
        listener: SILDevicesActionListener,
    ): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
        }
        // Back is disabled in BUSY, so the user cannot leave the screen mid-action. The retry
        // button, by contrast, is never disabled.
        val back = iconButton(context, R.drawable.sil_ic_back_profile, "رجوع", model.state != SILDevicesScreenState.BUSY) {
            dispatch(model, SILDevicesAction.Back, listener)
        }
        row.addView(back, LinearLayout.LayoutParams(dp(context, SILKotlinTheme.TOUCH_TARGET_DP), dp(context, SILKotlinTheme.TOUCH_TARGET_DP)))
        val texts = column(context)
        texts.addView(label(context, "الأجهزة المرتبطة", 24f, bold = true), match())
        val status = label(context, "اعتماد جهازين كحد أقصى", 13f).apply { setTextColor(SILKotlinTheme.secondary) }
        texts.addView(status, match())
        // Width 0 with weight 1 gives the text column all the row width left after the fixed-size
        // back button. The 12dp start margin places the gap on the correct side in RTL.
        val params = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 12) }
        row.addView(texts, params)
        return row
    }

    private fun statusCard(context: Context, model: SILDevicesScreenModel): View {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            SILKotlinTheme.applyRtl(this)
            minimumHeight = dp(context, 104)
            setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 14))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 28)
        }
        val icon = ImageView(context).apply {
            setImageResource(R.drawable.sil_ic_devices_profile)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            // The icon is decorative. It is kept out of accessibility because the card's own
            // description already states the status.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        card.addView(icon, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)).apply {
            marginEnd = dp(context, 14)
        })
        // Both flags are true only in CONTENT. For example, CONTENT with two devices and no
        // requests gives the healthy title. The same state with one pending request gives the
        // needs-review title, and so does CONTENT with no devices. LOADING, EMPTY, ERROR and BUSY
        // always give the needs-review title.
        val hasRequest = model.state == SILDevicesScreenState.CONTENT && model.requests.isNotEmpty()
        val devicesProtected = model.state == SILDevicesScreenState.CONTENT &&
            model.devices.isNotEmpty() && !hasRequest
        val title = if (devicesProtected) "حماية الأجهزة سليمة" else "حماية الأجهزة تحتاج مراجعة"
        // A non-blank model.message replaces the default subtitle in ERROR, CONTENT and BUSY.
        // LOADING and EMPTY always use fixed text.
        val subtitle = when (model.state) {
            SILDevicesScreenState.LOADING -> "جارٍ التحقق من الأجهزة…"
            SILDevicesScreenState.EMPTY -> "لم يُعثر على جهاز مرتبط"
            SILDevicesScreenState.ERROR -> model.message.ifBlank { "تعذر التحقق من الأجهزة" }
            SILDevicesScreenState.CONTENT -> model.message.ifBlank {
                if (model.requests.isEmpty()) "لا توجد طلبات اعتماد معلّقة" else "يوجد طلب اعتماد ينتظر قرارك"
            }
            SILDevicesScreenState.BUSY -> model.message.ifBlank { "جارٍ إكمال الإجراء…" }
        }
        val texts = column(context)
        texts.addView(label(context, title, 17f, bold = true), match())
        val subtitleText = label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }
        texts.addView(subtitleText, match())
        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // Joining the title and subtitle lets a screen reader read the whole card as one item once
        // it is focusable. The polite live region then announces the new status when the card's
        // content changes, without interrupting speech already in progress.
        card.contentDescription = "$title، $subtitle"
        card.isFocusable = true
        card.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        return card
    }

    private fun requestCard(
        context: Context,
        request: SILPendingDeviceRequestMetadata,
        model: SILDevicesScreenModel,
        enabled: Boolean,
        listener: SILDevicesActionListener,
    ): View {
        val card = column(context).apply {
            setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        }
        card.addView(label(context, request.label.ifBlank { "جهاز جديد" }, 16f, bold = true), match())
        card.addView(label(context, "طلب اعتماد معلّق", 13f).apply { setTextColor(SILKotlinTheme.secondary) }, match())
        // Buttons stack vertically at a font scale of 1.5 or more, or on screens narrower than
        // 360dp. For example, a 411dp screen at font scale 1.3 keeps the buttons side by side,
        // each taking half the width with an 8dp gap between them.
        val stackActions = context.resources.configuration.fontScale >= 1.5f || context.resources.configuration.screenWidthDp < 360
        val actions = LinearLayout(context).apply {
            orientation = if (stackActions) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            SILKotlinTheme.applyRtl(this)
        }
        val approve = actionButton(context, "اعتماد الجهاز", destructive = false, enabled = enabled) {
            // The requestId is captured per card, so each card's approve and reject buttons act
            // only on their own request.
            dispatch(model, SILDevicesAction.Approve(request.requestId), listener)
        }
        // Adding the request label to the description lets a screen reader tell apart the buttons
        // of different request cards, since their visible text is the same on every card.
        approve.contentDescription = "اعتماد الجهاز: ${request.label.ifBlank { "جهاز جديد" }}"
        val reject = actionButton(context, "رفض الطلب", destructive = true, enabled = enabled) {
            dispatch(model, SILDevicesAction.Reject(request.requestId), listener)
        }
        reject.contentDescription = "رفض الطلب: ${request.label.ifBlank { "جهاز جديد" }}"
        if (stackActions) {
            actions.addView(approve, match())
            actions.addView(reject, spaced(context, 6, 0))
        } else {
            actions.addView(approve, LinearLayout.LayoutParams(0, -2, 1f))
            actions.addView(reject, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 8) })
        }
        card.addView(actions, spaced(context, 12, 0))
        return card
    }

    private fun retryState(
        context: Context,
        title: String,
        detail: String,
        model: SILDevicesScreenModel,
        listener: SILDevicesActionListener,
    ): View {
        val column = column(context).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, 180)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        column.addView(label(context, title, 16f, bold = true).apply { gravity = Gravity.CENTER }, match())
        val body = label(context, detail, 13f).apply {
            gravity = Gravity.CENTER
            setTextColor(SILKotlinTheme.secondary)
        }
        column.addView(body, match())
        // The retry button is always enabled, since EMPTY and ERROR have no action in progress.
        // Only its label depends on the state. Either way, its click sends Retry.
        val button = actionButton(
            context,
            if (model.state == SILDevicesScreenState.EMPTY) "تحديث الأجهزة" else "إعادة المحاولة",
            destructive = false,
            enabled = true,
        ) { dispatch(model, SILDevicesAction.Retry, listener) }
        column.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 16) })
        return column
    }

    private fun statusMessage(context: Context, message: String): View {
        return label(context, message, 14f).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, 96)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            // The description repeats the message so the live region announces it as soon as the
            // view appears.
            contentDescription = message
        }
    }

    private fun infoCard(context: Context, title: String, subtitle: String): View {
        val card = column(context).apply {
            minimumHeight = dp(context, 64)
            setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        }
        card.addView(label(context, title, 16f, bold = true), match())
        card.addView(label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, match())
        card.contentDescription = "$title، $subtitle"
        card.isFocusable = true
        return card
    }

    private fun actionCard(
        context: Context,
        title: String,
        subtitle: String,
        destructive: Boolean,
        enabled: Boolean,
        click: () -> Unit,
    ): View {
        val card = column(context).apply {
            minimumHeight = dp(context, 72)
            setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
        }
        card.addView(label(context, title, 16f, bold = true).apply {
            if (destructive) setTextColor(SILKotlinTheme.accent)
        }, match())
        card.addView(label(context, subtitle, 13f).apply { setTextColor(SILKotlinTheme.secondary) }, match())
        // setOnClickListener sets the view clickable again. The enabled check inside the lambda is
        // therefore what keeps a disabled card from acting on a click. The 0.45 alpha only signals
        // the disabled state visually.
        card.isEnabled = enabled
        card.isClickable = enabled
        card.isFocusable = enabled
        card.alpha = if (enabled) 1f else 0.45f
        card.contentDescription = "$title، $subtitle"
        card.setOnClickListener { if (enabled) click() }
        markAsButton(card)
        return card
    }

    private fun actionButton(
        context: Context,
        text: String,
        destructive: Boolean,
        enabled: Boolean,
        click: () -> Unit,
    ): TextView {
        val button = label(context, text, 14f, bold = true).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, SILKotlinTheme.TOUCH_TARGET_DP)
            setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
            // Destructive buttons use the accent colour for their text; all others use white.
            // Every button shares the raised background and a minimum height equal to the
            // touch-target size.
            setTextColor(if (destructive) SILKotlinTheme.accent else Color.WHITE)
            background = SILNativeTheme.shape(context, SILKotlinTheme.raised, SILKotlinTheme.border, 1, 24)
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            alpha = if (enabled) 1f else 0.45f
            contentDescription = text
            // As with the action card, this listener makes the view clickable again after
            // isClickable is set, so the check inside the lambda keeps a disabled button inert.
            setOnClickListener { if (enabled) click() }
        }
        markAsButton(button)
        return button
    }

    private fun iconButton(
        context: Context,
        icon: Int,
        description: String,
        enabled: Boolean,
        click: () -> Unit,
    ): ImageView {
        val button = ImageView(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            background = SILNativeTheme.shape(context, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
            contentDescription = description
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            alpha = if (enabled) 1f else 0.45f
            setOnClickListener { if (enabled) click() }
        }
        markAsButton(button)
        return button
    }

    private fun sectionTitle(context: Context, text: String): TextView {
        return label(context, text, 18f, bold = true).apply {
            setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8))
            // Marking section titles as headings lets screen-reader users jump between the
            // sections.
            ViewCompat.setAccessibilityHeading(this, true)
        }
    }

    /**
     * Reporting the Button class name makes screen readers announce these TextViews, LinearLayouts
     * and ImageViews as buttons. The default node info from super is kept, and only className is
     * changed.
     */
    private fun markAsButton(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
    }

    private fun dispatch(
        model: SILDevicesScreenModel,
        action: SILDevicesAction,
        listener: SILDevicesActionListener,
    ) {
        // An action the policy rejects for the current model is dropped without any feedback. The
        // listener never sees it.
        if (SILDevicesRequestPolicy.acceptsAction(model, action)) listener.onAction(action)
    }

    private fun column(context: Context): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            SILKotlinTheme.applyRtl(this)
        }
    }

    /**
     * The label gets its text, size and primary colour first, and the theme's Arabic text styling
     * is applied to it after that. Callers that need a different colour set it on the returned
     * view.
     */
    private fun label(context: Context, value: String, size: Float, bold: Boolean = false): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(SILKotlinTheme.primary)
            SILKotlinTheme.applyArabicText(this, bold)
        }
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the content.
     */
    private fun match(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2)

    /**
     * Both margins are given in dp and converted here. For example, spaced(context, 18, 8) puts
     * 18dp above the view and 8dp below it.
     */
    private fun spaced(context: Context, top: Int, bottom: Int): LinearLayout.LayoutParams {
        return match().apply {
            topMargin = dp(context, top)
            bottomMargin = dp(context, bottom)
        }
    }

    /**
     * Every size in this file goes through this helper, so all of them are converted by
     * SILKotlinTheme.dp.
     */
    private fun dp(context: Context, value: Int): Int = SILKotlinTheme.dp(context, value)
}
