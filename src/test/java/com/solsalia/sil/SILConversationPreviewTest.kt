/*
 * Opens the debug conversation preview through SILPreviewTestBase.preview with a feature, an
 * optional state and a cached_error flag, then checks what text is shown. The tests cover the
 * header and sample messages, each load state, retry, and dragging the voice ring to seek. Actions
 * are observed through the latest toast, which holds the action's toString.
 */
package com.solsalia.sil

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The conversation preview: its sample messages in each load state, retry and the voice ring. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SILConversationPreviewTest : SILPreviewTestBase() {
    /**
     * A null state is still passed as an extra; the ready test relies on it giving the default
     * screen.
     */
    private fun open(state: String? = null, cachedError: Boolean = false): Activity =
        preview("feature" to "conversation", "cached_error" to cachedError, "state" to state)

    /**
     * Both sample messages must show; this tells states that keep the message list from those that
     * replace it.
     */
    private fun showsMessages(activity: Activity) =
        shows(activity, "مساء الخير، هل أصبح التصميم أقرب لهوية صِل؟") && shows(activity, "نعم، أبقينا المحادثة هادئة وواضحة.")

    @Test fun readyShowsTheHeaderAndTheThreeMessages() {
        val activity = open()
        listOf("ليان السقاف", "متصلة الآن", "اليوم", "تم التسليم", "ملاحظة صوتية", "تسجيل ملاحظة صوتية")
            .forEach { assertTrue(it, shows(activity, it)) }
        assertTrue(showsMessages(activity))
        // Each message text gets the height of all its lines, so a wrapped message is not cut.
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.text.startsWith("مساء") || it.text.startsWith("نعم") }
            .forEach { assertTrue(it.text.toString(), it.layout.height <= it.height - it.totalPaddingTop - it.totalPaddingBottom) }
        // The video call button must report StartVideoCall.
        click(activity, "مكالمة فيديو")
        assertEquals(SILThreadPulseAction.StartVideoCall.toString(), ShadowToast.getTextOfLatestToast())
    }

    @Test fun eachStateShowsItsStatusAndOnlyRefreshingKeepsTheMessages() {
        mapOf(
            "loading" to "جارٍ تحميل المحادثة…",
            "refreshing" to "ليان السقاف",
            "error" to "تعذر تحميل المحادثة",
            "offline" to "لا يوجد اتصال بالإنترنت",
            "empty" to "ابدأ المحادثة برسالة جديدة",
        ).forEach { (state, text) ->
            val activity = open(state)
            assertTrue(state, shows(activity, text))
            // Only refreshing may keep the messages; every other state must hide them.
            assertEquals(state, state == "refreshing", showsMessages(activity))
        }
        // Retry is checked only in the error state.
        click(open("error"), "إعادة المحاولة")
        assertEquals(SILThreadPulseAction.Retry.toString(), ShadowToast.getTextOfLatestToast())
    }

    /**
     * With cached_error set, the error and offline states keep the earlier messages under their
     * notice.
     */
    @Test fun cachedErrorKeepsTheMessagesUnderErrorAndOffline() {
        mapOf("error" to "تعذر تحميل المحادثة", "offline" to "لا يوجد اتصال بالإنترنت").forEach { (state, text) ->
            val activity = open(state, cachedError = true)
            assertTrue(state, shows(activity, text))
            assertTrue(state, showsMessages(activity))
        }
    }

    @Test fun draggingTheVoiceRingUpSeeksForward() {
        val activity = open()
        // single() also requires the preview to hold exactly one voice ring.
        val ring = views(activity.window.decorView).filterIsInstance<SILThreadPulseVoiceRing>().single()
        val density = activity.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        // All events share one timestamp and x = 10, so only y changes between them.
        fun touch(action: Int, y: Float) = ring.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 500f)
        // 50dp up of the 200dp travel is a quarter of the 38 s note: 12 s + 9.5 s.
        touch(MotionEvent.ACTION_MOVE, 500f - 50f * density)
        // The expected action names the sample voice attachment at index 0 and 21 500 ms, the sum
        // worked out in the comment above.
        val seek = SILThreadPulseAction.SeekVoice(SILThreadPulseAttachmentId("debug-voice-1", 0), 21_500L)
        assertEquals(seek.toString(), ShadowToast.getTextOfLatestToast())
        // The content description is checked too, so the new position is also exposed to
        // accessibility services.
        assertTrue(ring.contentDescription.toString().endsWith("00:17"))
        touch(MotionEvent.ACTION_UP, 500f - 50f * density)
        // Lifting the finger after a drag must not count as a tap that toggles playback.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("ToggleVoice"))
    }
}
