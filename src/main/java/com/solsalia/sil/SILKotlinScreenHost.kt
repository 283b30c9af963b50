/*
 * Builds the native screen for one fixed route and returns null for any other route. Content is
 * stacked top to bottom in a right-to-left LinearLayout: a header, then the status, then section
 * titles and capsule rows when the state allows cached content. One SILUiActionDispatcher wrapping
 * onAction is shared by the status and every row. The column is capped in width and centered
 * inside a FrameLayout, which sits in a ScrollView that pads itself from window insets.
 */
package com.solsalia.sil

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.plusAssign

internal object SILKotlinScreenHost {
    const val FOUNDATION_ROUTE = "sil-internal://kotlin-foundation/v1"

    fun create(
        context: Context,
        route: String,
        model: SILScreenModel,
        accessibilityEnabled: Boolean = false,
        onAction: (SILUiActionId) -> Unit,
    ): View? {
        // Other routes get null rather than an empty view, so the caller chooses the fallback.
        if (route != FOUNDATION_ROUTE) return null

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SILKotlinTheme.background)
            SILKotlinTheme.applyRtl(this)
            // With accessibility off, NO_HIDE_DESCENDANTS also hides every child row from the
            // accessibility tree.
            importantForAccessibility =
                if (accessibilityEnabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        val dispatcher = SILUiActionDispatcher(onAction)

        root += SILKotlinComponents.header(context, model.title, model.subtitle)
        root += SILKotlinComponents.status(context, model.state, dispatcher)
        // Error and Offline states show sections only when retainContent is set, and any other
        // non-success state shows just the header and status.
        if (model.state.mayShowCachedContent()) {
            for (section in model.sections) {
                if (section.title.isNotBlank()) {
                    root += SILKotlinComponents.sectionTitle(context, section.title)
                }
                for (row in section.rows) {
                    root += SILKotlinComponents.capsuleRow(context, row, dispatcher)
                }
            }
        }

        // This is the smaller of the screen width and CONTENT_MAX_WIDTH_DP, converted to pixels. A
        // 900dp screen gets 720dp, and a 360dp screen keeps 360dp.
        val horizontalWidth = SILKotlinTheme.dp(
            context,
            minOf(context.resources.configuration.screenWidthDp, SILKotlinTheme.CONTENT_MAX_WIDTH_DP),
        )
        val contentShell = FrameLayout(context)
        contentShell.addView(
            root,
            FrameLayout.LayoutParams(
                horizontalWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ),
        )

        val scrollView = ScrollView(context).apply {
            // Stretches the shell to at least the viewport height, so the background covers short
            // content.
            isFillViewport = true
            setBackgroundColor(SILKotlinTheme.background)
            addView(contentShell, ViewGroup.LayoutParams(-1, -2))
        }
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { view, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(
                system.left,
                system.top,
                system.right,
                maxOf(system.bottom, ime.bottom),
            )
            insets
        }
        // Asks for an inset pass so the listener sets the padding on this new view.
        ViewCompat.requestApplyInsets(scrollView)
        return scrollView
    }
}
