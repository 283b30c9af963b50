/*
 * Turns an encryption recovery status, plus an optional review message and a reset-busy flag, into
 * a SILEncryptionRecoveryModel of fixed display text. fromStatus picks the text for each status
 * and passes it to the private model builder, which packs it into a hero and two info rows with
 * fixed ids. The object holds no state, so calls may come in any order.
 */
package com.solsalia.sil

/**
 * Request-free mapper for local encryption recovery posture. This file never
 * validates, unwraps, uploads, prints, or mutates key material.
 */
object SILEncryptionRecoveryModels {
    /**
     * Argument order matters: every call in fromStatus passes the text positionally, so swapping
     * two strings would show text in the wrong slot with no error. Row ids and row titles are
     * fixed here, and resetBusy defaults to false.
     */
    private fun model(
        status: SILEncryptionRecoveryStatus,
        title: String,
        subtitle: String,
        badge: String,
        tone: SILEncryptionTone,
        e2eeSubtitle: String,
        e2eeValue: String,
        keySubtitle: String,
        keyValue: String,
        note: String,
        footer: String,
        resetBusy: Boolean = false,
    ): SILEncryptionRecoveryModel = SILEncryptionRecoveryModel(
        status = status,
        hero = SILEncryptionStatusHero(title, subtitle, badge, tone),
        e2ee = SILEncryptionInfoRow(
            "encryption-e2ee",
            "التشفير الطرفي",
            e2eeSubtitle,
            e2eeValue,
        ),
        localKey = SILEncryptionInfoRow(
            "encryption-local-key",
            "مفتاح هذا الجهاز",
            keySubtitle,
            keyValue,
        ),
        note = note,
        footer = footer,
        resetBusy = resetBusy,
    )

    fun fromStatus(
        status: SILEncryptionRecoveryStatus,
        reviewMessage: String = "",
        resetBusy: Boolean = false,
    ): SILEncryptionRecoveryModel {
        // The message is trimmed, then cut to at most 240 characters. For example, a 300-character
        // message keeps its first 240, and an all-space message becomes empty, so the ifBlank
        // fallbacks below use their default text.
        val safeMessage = reviewMessage.trim().take(240)
        // The when covers every enum value with no else branch, so adding a status will not
        // compile until it gets a branch here.
        return when (status) {
            SILEncryptionRecoveryStatus.CHECKING -> model(
                status, "جارٍ التحقق من حماية الرسائل", "يتحقق صِل من هوية التشفير والمفتاح المحلي",
                "تحقق", SILEncryptionTone.REVIEW, "لم يكتمل التحقق بعد", "جارٍ التحقق",
                "لم يكتمل فحص المفتاح المحلي", "جارٍ التحقق",
                "لن يغيّر صِل مفتاحك أو يستبدله تلقائيًا.",
                "انتظر اكتمال تهيئة الحماية قبل إرسال الرسائل.",
            )

            SILEncryptionRecoveryStatus.HEALTHY -> model(
                status, "التشفير مفعّل", "مفتاح رسائلك متاح ومحمي على هذا الجهاز", "سليم",
                SILEncryptionTone.HEALTHY, "الرسائل تُشفّر وتُفك على الأجهزة المعتمدة فقط",
                "مفعّل",
                "محفوظ في حماية Android ولا يتزامن تلقائيًا", "متاح",
                "يبقى مفتاحك خاصًا بهذا الجهاز. اعتماد جهاز إضافي لا ينقل مفتاح الرسائل إليه تلقائيًا.",
                "لا يُرسل مفتاحك الخاص إلى خوادم صِل بصورة مكشوفة.",
            )

            // Only this branch reads and forwards resetBusy. While it is busy, the footer is fixed
            // progress text and any review message is ignored. Otherwise, a non-blank trimmed
            // message replaces the default footer.
            SILEncryptionRecoveryStatus.MISSING_LOCAL_KEY -> model(
                status, "مفتاح الرسائل غير موجود",
                "لا يستطيع هذا الجهاز فك رسائلك أو إرسال رسائل مشفرة",
                "مفقود", SILEncryptionTone.DANGER, "هوية التشفير مسجلة للحساب", "مقيّد",
                "لم يُعثر على المفتاح المحلي المطابق", "غير متاح",
                "بدء تشفير جديد يغيّر هوية الحساب ورمز الأمان، وقد يطلب من جهات اتصالك مراجعة الرمز الجديد.",
                if (resetBusy) "جارٍ إنشاء مفتاح جديد وحفظه بأمان…"
                else safeMessage.ifBlank {
                    "الأجهزة التي تحمل المفتاح القديم قد تقرأ الأرشيف القديم، لكن الرسائل الجديدة ستستخدم هوية مختلفة."
                },
                resetBusy,
            )

            // Here a non-blank review message becomes the hero subtitle rather than the footer.
            SILEncryptionRecoveryStatus.REVIEW -> model(
                status, "تحتاج الحماية إلى مراجعة", safeMessage.ifBlank { "تعذر تأكيد حالة حماية الرسائل" },
                "مراجعة", SILEncryptionTone.REVIEW, "تعذر تأكيد الحالة الآن",
                "غير مؤكد", "لم يكتمل فحص المفتاح المحلي", "لم يُتحقق",
                "لن يغيّر صِل مفتاحك أو يستبدله تلقائيًا.",
                "اعتماد جهاز جديد لا ينقل إليه مفتاح الرسائل تلقائيًا.",
            )
        }
    }
}
