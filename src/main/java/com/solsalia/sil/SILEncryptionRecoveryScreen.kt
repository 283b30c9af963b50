/*
 * Builds the encryption and recovery screen as one Android View from a SILEncryptionRecoveryModel.
 * Views are added top to bottom inside the content callback, so the addView order is the on-screen
 * order: header, status hero, two protection cards, devices action, an optional new-encryption
 * action, note card and footer notice. Every tap is reported to the listener as a
 * SILEncryptionRecoveryAction, and the screen changes no state itself.
 */
package com.solsalia.sil

import android.content.Context
import android.view.View
import kotlin.jvm.JvmStatic

/**
 * Native renderer for the encryption & recovery posture.
 */
object SILEncryptionRecoveryScreen {
    /**
     * JvmStatic exposes create as a static method for Java callers. Model fields are read only
     * while the view is built, so showing a new model takes another call.
     */
    @JvmStatic
    fun create(
        context: Context,
        model: SILEncryptionRecoveryModel,
        accessibilityEnabled: Boolean,
        listener: SILEncryptionRecoveryActionListener,
    ): View = SILSettingsFamilyViews.screen(
        context = context,
        accessibilityEnabled = accessibilityEnabled,
    ) { content ->
        content.addView(
            SILSettingsFamilyViews.header(
                context = context,
                title = "التشفير والاستعادة",
                listener = { listener.onAction(SILEncryptionRecoveryAction.Back) },
            ),
            SILSettingsFamilyViews.match(),
        )

        // Only the DANGER tone turns on danger styling, so REVIEW and HEALTHY render the same
        // plain hero.
        content.addView(
            SILSettingsFamilyViews.statusHero(
                context = context,
                title = model.hero.title,
                subtitle = model.hero.subtitle,
                badge = model.hero.badge,
                danger = model.hero.tone == SILEncryptionTone.DANGER,
            ),
            SILSettingsFamilyViews.spaced(context, 10, 10),
        )

        content.addView(SILSettingsFamilyViews.sectionTitle(context, "حالة الحماية"))
        content.addView(
            SILSettingsFamilyViews.infoCard(
                context = context,
                title = model.e2ee.title,
                subtitle = model.e2ee.subtitle,
                value = model.e2ee.value,
                icon = R.drawable.sil_ic_lock_profile,
            ),
            SILSettingsFamilyViews.spaced(context, 2, 4),
        )
        // Both protection cards use the lock icon and the same spacing, and the model's row ids
        // are not read here.
        content.addView(
            SILSettingsFamilyViews.infoCard(
                context = context,
                title = model.localKey.title,
                subtitle = model.localKey.subtitle,
                value = model.localKey.value,
                icon = R.drawable.sil_ic_lock_profile,
            ),
            SILSettingsFamilyViews.spaced(context, 2, 4),
        )

        content.addView(SILSettingsFamilyViews.sectionTitle(context, "الأجهزة والاستعادة"))
        content.addView(
            SILSettingsFamilyViews.actionCard(
                context = context,
                title = "إدارة الأجهزة المرتبطة",
                subtitle = "مراجعة الأجهزة وطلبات الاعتماد",
                icon = R.drawable.sil_ic_devices_profile,
            ) { listener.onAction(SILEncryptionRecoveryAction.OpenDevices) },
            SILSettingsFamilyViews.spaced(context, 2, 4),
        )

        // The reset action appears only for MISSING_LOCAL_KEY. While resetBusy is true, the title
        // switches to progress text and the card loses primary styling, but its click still sends
        // StartNewEncryption, so repeat taps still reach the listener.
        if (model.status == SILEncryptionRecoveryStatus.MISSING_LOCAL_KEY) {
            content.addView(
                SILSettingsFamilyViews.actionCard(
                    context = context,
                    title = if (model.resetBusy) "جارٍ بدء تشفير جديد…" else "بدء تشفير جديد",
                    subtitle = "يغيّر هوية الحساب ورمز الأمان للرسائل الجديدة",
                    icon = R.drawable.sil_ic_lock_profile,
                    danger = true,
                    primary = !model.resetBusy,
                ) { listener.onAction(SILEncryptionRecoveryAction.StartNewEncryption) },
                SILSettingsFamilyViews.spaced(context, 2, 4),
            )
        }

        content.addView(
            SILSettingsFamilyViews.infoCard(
                context = context,
                title = "معلومة مهمة",
                subtitle = model.note,
            ),
            SILSettingsFamilyViews.spaced(context, 2, 4),
        )
        // The footer uses the same DANGER test as the hero, so both switch styling together.
        content.addView(
            SILSettingsFamilyViews.notice(
                context,
                model.footer,
                model.hero.tone == SILEncryptionTone.DANGER,
            ),
            SILSettingsFamilyViews.spaced(context, 12, 4),
        )
    }
}
