/*
 * Opens the settings family of debug previews by feature and state, then checks their sample rows,
 * search filtering, device approval, account actions and encryption-recovery states. Taps are
 * observed through the latest toast, which holds an action name or an action object's toString.
 * Busy screens must raise no toast at all.
 */
package com.solsalia.sil

import android.app.Activity
import android.widget.EditText
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings family previews: settings, devices, account management, encryption and recovery. */
@RunWith(RobolectricTestRunner::class)
class SILSettingsPreviewTest : SILPreviewTestBase() {
    /**
     * A null state is still passed, which gives each feature's default screen.
     */
    private fun open(feature: String, state: String? = null): Activity = preview("feature" to feature, "state" to state)

    @Test fun settingsShowsEveryRowWithItsSampleValuesAndReportsTaps() {
        val activity = open("settings")
        listOf("الإعدادات", "الأجهزة المرتبطة", "يوجد طلب اعتماد ينتظر قرارك", "طلب", "مفتاح هذا الجهاز محفوظ",
            "مُفعّل", "بعد 7 أيام", "دعم TalkBack داخل صِل", "قفل صِل", "إدارة الحساب")
            .forEach { assertTrue(it, shows(activity, it)) }
        click(activity, "إدارة الحساب")
        assertEquals("ACCOUNT", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The lowercase query must still find the TalkBack row together with one more label, and the
     * linked-devices row must drop out. The second query matches text from a row's value, and a
     * query that matches nothing shows the no-results text.
     */
    @Test fun typingInSettingsSearchFiltersTheRows() {
        val activity = open("settings")
        // single() requires the screen to have exactly one text field, the search box.
        val search = views(activity.window.decorView).filterIsInstance<EditText>().single()
        search.setText("talkback")
        assertTrue(shows(activity, "دعم TalkBack داخل صِل"))
        assertTrue(shows(activity, "إمكانية الوصول"))
        assertFalse(shows(activity, "الأجهزة المرتبطة"))
        search.setText("بعد 7")
        assertTrue(shows(activity, "الحذف الافتراضي"))
        assertFalse(shows(activity, "دعم TalkBack داخل صِل"))
        search.setText("لا شيء هنا")
        assertTrue(shows(activity, "لا توجد نتائج مطابقة"))
    }

    @Test fun devicesShowsTheSampleDevicesAndRequestAndApproves() {
        val activity = open("devices")
        listOf("الأجهزة المعتمدة (2)", "هاتف علي", "الجهاز الرئيسي · هذا الجهاز", "جهاز العمل", "طلبات الاعتماد (1)",
            "هاتف جديد", "يوجد طلب اعتماد ينتظر قرارك", "إعادة تعيين الأجهزة الأخرى")
            .forEach { assertTrue(it, shows(activity, it)) }
        // The approve button's description includes the device name, and the expected action
        // carries the sample request id.
        click(activity, "اعتماد الجهاز: هاتف جديد")
        assertEquals(SILDevicesAction.Approve("request-42").toString(), ShadowToast.getTextOfLatestToast())
    }

    /**
     * None of these states may show the sample device name.
     */
    @Test fun devicesLoadingEmptyAndErrorShowTheirStateWithoutDevices() {
        mapOf(
            "loading" to "جارٍ تحميل الأجهزة…",
            "empty" to "تحديث الأجهزة",
            "error" to "تعذر تحميل الأجهزة",
        ).forEach { (state, text) ->
            val activity = open("devices", state)
            assertTrue(state, shows(activity, text))
            assertFalse(state, shows(activity, "هاتف علي"))
        }
        click(open("devices", "error"), "إعادة المحاولة")
        assertEquals(SILDevicesAction.Retry.toString(), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Busy screens show their progress text and keep their content visible, but taps on the
     * approve and back buttons must raise no toast.
     */
    @Test fun busyScreensShowTheirNoticeAndIgnoreTaps() {
        val devices = open("devices", "busy")
        assertTrue(shows(devices, "جارٍ اعتماد الجهاز…"))
        assertTrue(shows(devices, "هاتف جديد"))
        click(devices, "اعتماد الجهاز: هاتف جديد")
        click(devices, "رجوع")
        // No toast may have been raised since the test began.
        assertNull(ShadowToast.getTextOfLatestToast())
        val account = open("account-management", "busy")
        assertTrue(shows(account, "جارٍ إكمال الإجراء…"))
        click(account, "تسجيل الخروج")
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun accountManagementOffersLogoutAndDelete() {
        val activity = open("account-management")
        listOf("إدارة الحساب", "جلسة الحساب", "حذف الحساب", "لن يمكن استعادة الحساب أو الرسائل بعد الحذف.")
            .forEach { assertTrue(it, shows(activity, it)) }
        // The busy notice must not show outside the busy state.
        assertFalse(shows(activity, "جارٍ إكمال الإجراء…"))
        click(activity, "حذف الحساب")
        assertEquals(SILAccountManagementAction.RequestDelete.toString(), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each status shows its title and the device-key row, and only the missing state offers
     * starting new encryption.
     */
    @Test fun encryptionRecoveryShowsEachStatusAndOffersResetOnlyWhenTheKeyIsMissing() {
        mapOf(
            "missing" to "مفتاح الرسائل غير موجود",
            "review" to "تحتاج الحماية إلى مراجعة",
            "checking" to "جارٍ التحقق من حماية الرسائل",
            "none" to "التشفير مفعّل",
        ).forEach { (state, title) ->
            val activity = open("encryption-recovery", state)
            assertTrue(state, shows(activity, title))
            assertTrue(state, shows(activity, "مفتاح هذا الجهاز"))
            assertEquals(state, state == "missing", shows(activity, "بدء تشفير جديد"))
        }
        val review = open("encryption-recovery", "review")
        assertTrue(shows(review, "تعذر تأكيد حالة حماية الرسائل"))
        // The review state links to the devices screen, which is reported as OpenDevices.
        click(review, "إدارة الأجهزة المرتبطة")
        assertEquals(SILEncryptionRecoveryAction.OpenDevices.toString(), ShadowToast.getTextOfLatestToast())
    }
}
