/*
 * Opens the debug preview without a feature extra, which gives the generic foundation screen, and
 * checks it in the default, error and other load states. Row and retry taps are observed through
 * the toast text they raise. An accessibility extra decides whether the view tree is hidden from
 * accessibility services.
 */
package com.solsalia.sil

import android.app.Activity
import android.view.View
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The debug preview without a "feature": the generic foundation screen in each state. */
@RunWith(RobolectricTestRunner::class)
class SILFoundationPreviewTest : SILPreviewTestBase() {
    /**
     * Passes the extras straight through; none of them names a feature.
     */
    private fun open(vararg extras: Pair<String, Any>): Activity = preview(*extras)

    /**
     * Both section headings must show; this holds only when the main content is on screen.
     */
    private fun showsSections(activity: Activity) = shows(activity, "الهوية والاتجاه") && shows(activity, "الأفعال")

    @Test fun withoutFeatureShowsTheFoundationTitleAndBothSectionsAndReportsRowActions() {
        val activity = open()
        assertTrue(shows(activity, "أساس Kotlin الداخلي"))
        assertTrue(showsSections(activity))
        assertTrue(shows(activity, "+967 777 123 456"))
        click(activity, "الملف الشخصي")
        assertEquals("debug-profile", ShadowToast.getTextOfLatestToast())
    }

    @Test fun errorShowsItsMessageAndRetryInsteadOfTheSections() {
        val activity = open("state" to "error")
        assertTrue(shows(activity, "تعذّر تحميل البيانات."))
        assertFalse(showsSections(activity))
        click(activity, "إعادة المحاولة")
        assertEquals("debug-retry", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each state's marker text must show and only refreshing keeps the sections; the last two
     * checks look for the action each empty state offers.
     */
    @Test fun eachStateShowsItsStatusAndOnlyRefreshingKeepsTheSections() {
        val expected = mapOf(
            "loading" to "جارٍ التحميل",
            "empty" to "ابدأ بإضافة جهة اتصال موثوقة.",
            "search-empty" to "Ali 2026",
            "offline" to "لا يوجد اتصال بالإنترنت.",
            "busy" to "جارٍ حفظ التغييرات",
            "refreshing" to "أساس Kotlin الداخلي",
        )
        expected.forEach { (state, text) ->
            val activity = open("state" to state)
            assertTrue(state, shows(activity, text))
            assertEquals(state, state == "refreshing", showsSections(activity))
        }
        assertTrue(shows(open("state" to "empty"), "إضافة جهة اتصال"))
        assertTrue(shows(open("state" to "search-empty"), "مسح البحث"))
    }

    @Test fun accessibilityExtraExposesTheTreeOtherwiseItIsHidden() {
        // The tree counts as hidden when any view hides its descendants from accessibility.
        fun hidden(activity: Activity) = views(activity.window.decorView)
            .any { it.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
        // By default the preview hides its tree, and setting the accessibility extra to true
        // exposes it.
        assertTrue(hidden(open()))
        assertFalse(hidden(open("accessibility" to true)))
    }
}
