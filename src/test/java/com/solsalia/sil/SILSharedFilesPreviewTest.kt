/*
 * Robolectric tests open the debug preview on its shared-files feature, pass states as extras, and
 * check the result with shows, a substring match over shown TextViews, content descriptions and
 * Compose texts. preview closes any earlier preview first, so one test can open several previews
 * in turn. Taps on the preview's buttons are checked through the latest toast, which carries an
 * action key.
 */
package com.solsalia.sil

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The shared-files preview: its sample files, its states and its search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SILSharedFilesPreviewTest : SILPreviewTestBase() {
    /**
     * Extras follow the feature. preview puts a Boolean as a Boolean extra and any other value as
     * its string.
     */
    private fun open(vararg extras: Pair<String, Any>): Activity = preview("feature" to "shared-files", *extras)

    /**
     * These are the ready state's sample names. The other states must show none of them.
     */
    private val files = listOf("صورة العائلة", "وثيقة المشروع النهائية", "رسالة صوتية")

    @Test fun readyShowsTheThreeFilesInTheirMonthsWithLoadMore() {
        val activity = open()
        assertTrue(shows(activity, "الملفات المشتركة"))
        assertTrue(shows(activity, "مع ليان السقاف"))
        assertTrue(shows(activity, "3 ملف"))
        (files + listOf("سبتمبر 2026", "أغسطس 2026", "تحميل ملفات أقدم")).forEach { assertTrue(it, shows(activity, it)) }
        // click idles the main looper itself, so the toast is recorded before it is read.
        click(activity, "تحميل ملفات أقدم")
        assertEquals("shared-load-more", ShadowToast.getTextOfLatestToast())
    }

    @Test fun loadingEmptyAndErrorShowOnlyTheirStatus() {
        mapOf(
            "loading" to "جارٍ تحميل الملفات…",
            "empty" to "ستظهر هنا الملفات التي تتبادلانها في المحادثة",
            "error" to "تعذر تحميل الملفات المشتركة",
        ).forEach { (state, text) ->
            val activity = open("state" to state)
            assertTrue(state, shows(activity, text))
            // The retry button must appear in the error state and in no other.
            assertEquals(state, state == "error", shows(activity, "إعادة المحاولة"))
            assertFalse(state, files.any { shows(activity, it) })
        }
        click(open("state" to "error"), "إعادة المحاولة")
        assertEquals("shared-retry", ShadowToast.getTextOfLatestToast())
    }

    @Test fun cachedErrorKeepsTheFilesUnderTheBanner() {
        val activity = open("cached_error" to true)
        assertTrue(shows(activity, "تعذر تحديث الملفات. المحتوى السابق ما زال متاحًا."))
        assertTrue(shows(activity, "إعادة المحاولة"))
        files.forEach { assertTrue(it, shows(activity, it)) }
    }

    @Test fun searchAndFiltersNarrowTheList() {
        val activity = open()
        // single() fails unless the view tree holds exactly one EditText, the search field.
        val search = views(activity.window.decorView).filterIsInstance<EditText>().single()
        search.setText("وثيقة")
        // This runs any work the text change queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(activity, "1 ملف"))
        assertFalse(shows(activity, "صورة العائلة"))
        // Clearing the query first makes the audio filter start from all three files, not the one
        // left by the search.
        search.setText("")
        click(activity, "صوت")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(activity, "رسالة صوتية"))
        assertFalse(shows(activity, "وثيقة المشروع النهائية"))
    }
}
