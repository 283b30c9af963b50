/*
 * Builds the account management screen inside the shared settings layout: a header with back, an
 * optional notice, a logout card, a delete card and a warning footer. Each tap only forwards a
 * SILAccountManagementAction to the listener; dialogs and requests are left to the caller. The
 * model's state decides both whether the controls are enabled and how the notice is styled.
 */
package com.solsalia.sil

import android.content.Context
import android.view.View

internal object SILAccountManagementScreen {
    @JvmStatic
    fun create(
        context: Context,
        model: SILAccountManagementModel,
        accessibilityEnabled: Boolean,
        listener: SILAccountManagementActionListener
    ): View = SILSettingsFamilyViews.screen(context, accessibilityEnabled) { content ->
        val enabled = model.state != SILAccountManagementState.BUSY
        // In BUSY state the header and both action cards are built with enabled false.
        content.addView(
            SILSettingsFamilyViews.header(context, model.title, enabled = enabled) {
                listener.onAction(SILAccountManagementAction.Back)
            },
            SILSettingsFamilyViews.match()
        )
        // A blank notice adds no view; the notice gets error styling only in ERROR state.
        if (model.notice.isNotBlank()) {
            content.addView(
                SILSettingsFamilyViews.notice(
                    context,
                    model.notice,
                    error = model.state == SILAccountManagementState.ERROR
                ),
                SILSettingsFamilyViews.spaced(context, top = 8, bottom = 4)
            )
        }

        content.addView(SILSettingsFamilyViews.sectionTitle(context, "جلسة الحساب"))
        content.addView(
            SILSettingsFamilyViews.actionCard(
                context,
                title = "تسجيل الخروج",
                subtitle = "يبقى اعتماد هذا الجهاز محفوظًا",
                icon = R.drawable.sil_ic_back_profile,
                enabled = enabled
            ) { listener.onAction(SILAccountManagementAction.RequestLogout) },
            SILSettingsFamilyViews.spaced(context, top = 2, bottom = 4)
        )

        content.addView(SILSettingsFamilyViews.sectionTitle(context, "منطقة حساسة"))
        content.addView(
            SILSettingsFamilyViews.actionCard(
                context,
                title = "حذف الحساب",
                subtitle = "حذف نهائي بعد كلمة المرور وعبارة التأكيد",
                icon = R.drawable.sil_ic_close_profile,
                danger = true,
                enabled = enabled
            ) { listener.onAction(SILAccountManagementAction.RequestDelete) },
            SILSettingsFamilyViews.spaced(context, top = 2, bottom = 4)
        )
        // The footer uses error styling in every state.
        content.addView(
            SILSettingsFamilyViews.notice(context, model.footer, error = true),
            SILSettingsFamilyViews.spaced(context, top = 12, bottom = 4)
        )
    }
}
