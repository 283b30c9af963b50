/*
 * Shows a bitmap full-screen in a dialog over a near-opaque black backdrop, with a close button in
 * the top-end corner. The single entry point builds the views, sizes the dialog window to the
 * whole screen and shows it. Dismissing the dialog, by the button or any other way, clears the
 * image view's reference to the bitmap.
 */
package com.solsalia.sil

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal object SILProfileAvatarPreview {
    @JvmStatic fun show(activity: Activity, bitmap: Bitmap, ownerName: String) {
        // Returns without showing anything when the activity is finishing or destroyed, because a
        // dialog cannot attach to a window that is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity).apply {
            // An alpha of 242 out of 255 is roughly 95% opaque black, so the screen behind shows
            // only faintly.
            setBackgroundColor(Color.argb(242, 0, 0, 0))
            isClickable = true
            isFocusable = true
        }
        val image = ImageView(activity).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // A blank owner name falls back to a fixed generic label, so the description always
            // names someone.
            contentDescription = "الصورة الشخصية لـ${ownerName.ifBlank { "مستخدم صِل" }}"
        }
        // Margins of 24dp at the sides, 72dp on top and 40dp at the bottom keep the image clear of
        // the close button above it.
        root.addView(image, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { setMargins(dp(activity, 24), dp(activity, 72), dp(activity, 24), dp(activity, 40)) })
        val close = ImageView(activity).apply {
            setImageResource(R.drawable.sil_ic_close_profile)
            setColorFilter(Color.WHITE)
            setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12))
            background = SILNativeTheme.shape(activity, SILKotlinTheme.surface, SILKotlinTheme.border, 1, 24)
            contentDescription = "إغلاق معاينة الصورة"
            isClickable = true
            isFocusable = true
            setOnClickListener { dialog.dismiss() }
            // Reports the close view to accessibility services as a Button, since a plain
            // ImageView would not be announced as one.
            ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            })
        }
        // This is a square touch target in the top-end corner. marginEnd follows layout direction,
        // so the button lands on the left in right-to-left layouts.
        root.addView(close, FrameLayout.LayoutParams(
            dp(activity, SILKotlinTheme.TOUCH_TARGET_DP), dp(activity, SILKotlinTheme.TOUCH_TARGET_DP), Gravity.TOP or Gravity.END
        ).apply { topMargin = dp(activity, 18); marginEnd = dp(activity, 18) })
        dialog.setContentView(root)
        // This only clears the view's reference. The bitmap is not recycled here, so the caller
        // keeps ownership of it.
        dialog.setOnDismissListener {
            image.setImageDrawable(null)
        }
        // The transparent window background leaves the root's own colour as the only backdrop.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        dialog.show()
        // The size is applied again after show(), once the window is attached, so the full-screen
        // size holds for the shown window.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
    private fun dp(activity: Activity, value: Int): Int = SILKotlinTheme.dp(activity, value)
}
