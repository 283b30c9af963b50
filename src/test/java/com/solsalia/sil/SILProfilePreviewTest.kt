/*
 * Opens the profile previews by feature name and checks which profile details each one shows, what
 * its loading and error states keep, and what its buttons report through the toast. The contact
 * profile and the profile preview share the same loading and error handling. The private extra
 * hides more in the preview than in the contact profile, and the editor tests cover validation and
 * the busy state.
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

/** The profile previews: contact profile, profile preview, own profile and the editor. */
@RunWith(RobolectricTestRunner::class)
class SILProfilePreviewTest : SILPreviewTestBase() {
    /**
     * The feature comes first, followed by any extras such as state, private or busy.
     */
    private fun open(feature: String, vararg extras: Pair<String, Any>): Activity = preview("feature" to feature, *extras)

    /**
     * Sample bio text from the previews, used to check whether the bio is hidden.
     */
    private val bio = "نبذة عربية قصيرة لاختبار اتجاه النص والتكبير."

    @Test fun contactProfileShowsTheContactWithSharedFilesAndStory() {
        val activity = open("contact-profile")
        listOf("المعلومات التي سمح صاحب الحساب بعرضها", "ليان السقاف", "جهة اتصال", "+967 777 123 456", "متصل الآن", bio,
            "12 ملف · 7 وسائط · 2 صوت", "عرض القصة")
            .forEach { assertTrue(it, shows(activity, it)) }
        click(activity, "مراسلة")
        assertEquals("contact-profile-message", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Both features share the same loading and error text, and retry reports a toast that begins
     * with the feature name.
     */
    @Test fun loadingAndErrorShowOnlyTheirStatusForBothProfileFeatures() {
        listOf("contact-profile", "profile-preview").forEach { feature ->
            assertTrue(feature, shows(open(feature, "state" to "loading"), "جارٍ تحميل الملف الشخصي…"))
            val error = open(feature, "state" to "error")
            assertTrue(feature, shows(error, "تعذر تحميل الملف الشخصي. تحقق من الاتصال ثم أعد المحاولة."))
            // The error state must not show the sample contact name.
            assertFalse(feature, shows(error, "ليان السقاف"))
            click(error, "إعادة المحاولة")
            assertEquals("$feature-retry", ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Without private, the preview shows the bio, presence and story but no shared-files line.
     * With private, those three disappear and a hidden last-seen notice shows, while the contact
     * profile still shows the bio under the same flag.
     */
    @Test fun profilePreviewHidesSharedFilesAndPrivateAlsoHidesBioPresenceAndStory() {
        val preview = open("profile-preview")
        listOf("كما يظهر لجهة اتصال", bio, "متصل الآن", "عرض القصة").forEach { assertTrue(it, shows(preview, it)) }
        assertFalse(shows(preview, "12 ملف"))
        click(preview, "مراسلة")
        assertEquals("profile-preview-message", ShadowToast.getTextOfLatestToast())
        val private = open("profile-preview", "private" to true)
        assertTrue(shows(private, "آخر ظهور مخفي"))
        listOf(bio, "متصل الآن", "عرض القصة").forEach { assertFalse(it, shows(private, it)) }
        assertTrue(shows(open("contact-profile", "private" to true), bio))
    }

    @Test fun ownProfileShowsTheAccountAndOffersEditing() {
        val activity = open("own-profile")
        listOf("ملفي الشخصي", "هويتك داخل صِل", "علي مثال", "نبذة عربية قصيرة توضّح شكل الملف الشخصي.")
            .forEach { assertTrue(it, shows(activity, it)) }
        click(activity, "تعديل الملف الشخصي")
        assertEquals(SILProfileScreens.OWN_EDIT_ACTION, ShadowToast.getTextOfLatestToast())
    }

    @Test fun editProfileRefusesAnInvalidNameAndSavesAValidOne() {
        val activity = open("edit-profile")
        // The name field is found by its hint.
        val name = views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "اسم العرض" }
        // The expected message is whatever SILProfileDraft.validationMessage returns for this
        // padded one-letter name, so the test does not fix which rule the name breaks.
        name.setText(" ع ")
        click(activity, "حفظ")
        assertTrue(shows(activity, SILProfileDraft(" ع ", "").validationMessage()!!))
        // A refused save must raise no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        name.setText("علي")
        click(activity, "حفظ")
        assertEquals(SILProfileScreens.EDIT_SAVE_ACTION, ShadowToast.getTextOfLatestToast())
    }

    /**
     * In the busy state every text field is disabled, and tapping the busy save label reports
     * nothing.
     */
    @Test fun busyEditProfileDisablesTheFieldsAndSave() {
        val activity = open("edit-profile", "busy" to true)
        assertTrue(views(activity.window.decorView).filterIsInstance<EditText>().none { it.isEnabled })
        click(activity, "جارٍ الحفظ…")
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
