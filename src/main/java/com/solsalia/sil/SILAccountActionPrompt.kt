/*
 * Shows the two account confirmation dialogs: a plain logout confirmation that runs the given
 * callback, and a delete form whose phrase and password reach the caller only through
 * SILAccountDeleteResult after local checks. Both delete fields come from field, with state saving
 * and autofill turned off, and clear wipes them on cancel, submit and dismiss. The delete button's
 * handler is attached only after show, so it can keep the dialog open on invalid input.
 */
package com.solsalia.sil

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout

internal object SILAccountActionPrompt {
    @JvmStatic
    fun confirmLogout(activity: Activity, confirmed: Runnable) {
        AlertDialog.Builder(activity)
            .setTitle("تسجيل الخروج؟")
            .setMessage("يمكنك العودة باستخدام رقم صِل وكلمة المرور.")
            .setPositiveButton("تسجيل الخروج") { _, _ -> confirmed.run() }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    @JvmStatic
    fun confirmDelete(
        activity: Activity,
        result: SILAccountDeleteResult
    ) {
        val confirmation = field(activity, "اكتب: حذف حسابي", false)
        val password = field(activity, "كلمة المرور الحالية", true)
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            val padding = SILKotlinTheme.dp(activity, 20)
            setPadding(padding, 0, padding, 0)
            addView(confirmation, LinearLayout.LayoutParams(-1, -2))
            addView(password, LinearLayout.LayoutParams(-1, -2).apply { topMargin = SILKotlinTheme.dp(activity, 8) })
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("حذف الحساب نهائيًا")
            .setMessage("لن يمكن استعادة الحساب أو الرسائل بعد الحذف.")
            .setView(form)
            .setPositiveButton("حذف نهائي", null)
            .setNegativeButton("إلغاء") { _, _ -> clear(confirmation, password) }
            .create()

        dialog.setOnShowListener {
            // FLAG_SECURE keeps the dialog window, and so the typed password, out of screenshots
            // and non-secure displays.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val confirmationText = confirmation.text?.toString().orEmpty()
                val passwordText = password.text?.toString().orEmpty()
                // The phrase is compared after trimming, so surrounding spaces pass, but any other
                // difference sets an inline error and leaves the dialog open.
                if (confirmationText.trim() != "حذف حسابي") {
                    confirmation.error = "اكتب عبارة حذف حسابي كما هي"
                    return@setOnClickListener
                }
                if (passwordText.isBlank()) {
                    password.error = "اكتب كلمة المرور الحالية"
                    return@setOnClickListener
                }
                result.onSubmit(confirmationText.trim(), passwordText)
                clear(confirmation, password)
                dialog.dismiss()
            }
        }
        dialog.setOnDismissListener { clear(confirmation, password) }
        dialog.show()
    }

    private fun field(
        activity: Activity,
        hint: String,
        secure: Boolean
    ) = EditText(activity).apply {
        this.hint = hint
        // Without secure the variation bits are 0, leaving plain TYPE_CLASS_TEXT; with it, the OR
        // gives a masked text password field.
        inputType = (if (secure) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0) or
            InputType.TYPE_CLASS_TEXT
        isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            setAutofillHints(null)
        }
        SILKotlinTheme.applyArabicText(this)
    }

    private fun clear(vararg fields: EditText) {
        fields.forEach { it.text?.clear() }
    }
}
