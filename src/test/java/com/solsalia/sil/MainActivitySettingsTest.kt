/*
 * Tests settings through MainActivity: search over the rows, toggles and retention kept across a
 * restart, approving and rejecting other devices, logout, account deletion, and resetting a lost
 * message key. start replaces the running activity, either as a fresh signed-in install or, with
 * null, as a restart on this install. OtherDevice plays the other devices, posting forms over
 * HTTPS with its own cookies and csrf token so that its session stays apart from the app's.
 */
package com.solsalia.sil

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import com.solsalia.sil.SILTestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

@Suppress("DEPRECATION") // onBackPressed is how the app takes the system back
@RunWith(RobolectricTestRunner::class)
class MainActivitySettingsTest : SILAppTestBase() {

    /** Starts the app: as a new install signed in as the account, or (null) again on this install. */
    private fun start(number: String? = "100000001"): MainActivity {
        // The previous activity is destroyed first, so only one activity runs at a time.
        controller?.pause()?.stop()?.destroy()
        // Launches a new install signed in as number; the controller is kept so that the next
        // start can destroy it.
        if (number != null) return SILTestSupport.launchSignedIn(server, number).also { controller = it }.get()
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }
        waitUntil("the identity") { SILNativeSessionStore.shared().current().e2eeReady }
        return activity
    }

    private fun openSettings(activity: MainActivity) {
        click(activity, "الإعدادات")
        // Either row comes from the server's answer, so its presence shows that the settings have
        // loaded.
        waitUntil("the server's settings rows") { shows(activity, "الأجهزة المعتمدة") || shows(activity, "ينتظر قرارك") }
    }

    private fun search(activity: MainActivity, text: String) {
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown && it.hint == "ابحث في الإعدادات" }.setText(text)
        // Running the main looper lets the filter apply before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun searchFiltersTheSettingsRows() {
        val activity = start()
        openSettings(activity)
        assertTrue(shows(activity, "الأجهزة المعتمدة: 1"))
        search(activity, "TalkBack")
        assertTrue(shows(activity, "دعم TalkBack داخل صِل"))
        // A row that doesn't match the search is hidden.
        assertFalse(shows(activity, "الأجهزة المرتبطة"))
        search(activity, "لا شيء يطابق هذا")
        assertTrue(shows(activity, "لا توجد نتائج مطابقة"))
        // Clearing the search brings the rows back.
        search(activity, "")
        assertTrue(shows(activity, "الأجهزة المرتبطة") && shows(activity, "إدارة الحساب"))
    }

    @Test fun togglesAndRetentionAreSavedAndShownAgain() {
        var activity = start()
        openSettings(activity)
        click(activity, "قفل صِل")
        click(activity, "دعم TalkBack داخل صِل")
        click(activity, "الحذف الافتراضي")
        SILTestSupport.chooseInDialog("بعد 7 أيام")
        waitUntil("the saved retention") { shows(activity, "بعد 7 أيام") }
        // Retention is stored on the server, in days.
        assertEquals(7, server.accountByNumber("100000001")!!.defaultRetentionDays)
        assertTrue(activity.nativeAccessibilityEnabled())
        // A new start of the app on this install: the device keeps its rows, the server the retention.
        activity = start(null)
        openSettings(activity)
        // A row's shown text joins its title, its description and its state.
        assertTrue(shows(activity, "قفل صِل، استخدام بصمة الجهاز لفتح التطبيق، مفعّل"))
        assertTrue(shows(activity, "دعم TalkBack داخل صِل، لا يغيّر إعداد TalkBack في جهازك، مفعّل"))
        assertTrue(shows(activity, "بعد 7 أيام"))
        click(activity, "دعم TalkBack داخل صِل")
        // After the restart the toggle still works and turns the setting off.
        assertFalse(activity.nativeAccessibilityEnabled())
        activity.onBackPressed()
        waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }
    }

    /**
     * The waiting devices are other installs, so they talk to the stand-in over plain HTTPS with
     * their own cookies (one process keeps one session store); the approval ids they wait on come
     * from the server to this trusted device's screen, and they poll approval_status as the sign-in
     * screen does.
     */
    @Test fun approvedDeviceSignsInAndRejectedDeviceIsRefused() {
        val activity = start()
        val tabletA = OtherDevice("tablet-a")
        val tabletB = OtherDevice("tablet-b")
        // A password sign-in from a device not yet approved returns an approval id instead of a
        // session.
        val waitingA = tabletA.post("login", "identifier" to "100000001", "password" to "secret-pass").getString("approval_id")
        val waitingB = tabletB.post("login", "identifier" to "100000001", "password" to "secret-pass").getString("approval_id")
        openSettings(activity)
        assertTrue(shows(activity, "يوجد طلب اعتماد ينتظر قرارك"))
        click(activity, "الأجهزة المرتبطة")
        waitUntil("the two requests") { shows(activity, "طلبات الاعتماد (2)") }
        // Approving tablet-a leaves one request.
        click(activity, "اعتماد الجهاز: جهاز tablet-a")
        waitUntil("the approval") { shows(activity, "طلبات الاعتماد (1)") }
        assertEquals("approved", server.approvals.getValue(waitingA).status)
        // tablet-a now polls the way the sign-in screen does and is signed in as 100000001.
        val signedIn = tabletA.post("approval_status", "approval_id" to waitingA)
        assertTrue(signedIn.optBoolean("authenticated") && signedIn.getJSONObject("me").getString("number") == "100000001")
        click(activity, "رفض الطلب: جهاز tablet-b")
        waitUntil("the refusal") { shows(activity, "لا توجد طلبات اعتماد معلّقة") }
        assertEquals("rejected", server.approvals.getValue(waitingB).status)
        // Once rejected, polling reports no success.
        assertFalse(tabletB.post("approval_status", "approval_id" to waitingB).optBoolean("success"))
        click(activity, "رجوع")
        // This install and tablet-a are now the approved devices.
        waitUntil("the settings") { shows(activity, "الأجهزة المعتمدة: 2") }
    }

    @Test fun logoutReturnsToSignInWithTheThreadsCleared() {
        val activity = start()
        click(activity, "باسل")
        val peer = server.accountByNumber("100000002")!!.key
        // Opening the thread puts it in the conversation store, which logout must clear.
        waitUntil("the thread") { SILNativeConversationStore.shared().current("direct", peer) != null }
        activity.onBackPressed()
        waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }
        openSettings(activity)
        click(activity, "إدارة الحساب")
        click(activity, "تسجيل الخروج، يبقى اعتماد هذا الجهاز محفوظًا")
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the sign-in screen") { shows(activity, "دخول آمن") }
        assertFalse(shows(activity, "إدارة الحساب"))
        assertNull(SILNativeConversationStore.shared().current("direct", peer))
        // No server session still belongs to an account.
        assertTrue(server.sessions.values.none { it.accountKey != null })
        // Signing in again after logout must still work.
        SILTestSupport.signIn(activity, server, "100000001", "secret-pass")
    }

    @Test fun deletingTheAccountNeedsItsPassword() {
        val activity = start()
        openSettings(activity)
        click(activity, "إدارة الحساب")
        // A wrong password must leave the account in place.
        delete(activity, "wrong-pass")
        waitUntil("the refusal notice") { shows(activity, "كلمة المرور غير صحيحة") }
        assertNotNull(server.accountByNumber("100000001"))
        delete(activity, "secret-pass")
        waitUntil("the sign-in screen") { shows(activity, "دخول آمن") }
        assertNull(server.accountByNumber("100000001"))
        // After deletion the local session is no longer authenticated.
        assertFalse(SILNativeSessionStore.shared().current().authenticated)
    }

    private fun delete(activity: MainActivity, password: String) {
        // Fills the confirmation field with its phrase and the password field with the given
        // password, confirms, and runs the main looper.
        click(activity, "حذف الحساب، حذف نهائي بعد كلمة المرور وعبارة التأكيد")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == "اكتب: حذف حسابي" }.setText("حذف حسابي")
        fields.first { it.hint == "كلمة المرور الحالية" }.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun forceResetOfARemovedLocalKeyLetsSendingWorkAgain() {
        // Signs 100000002 in first, then 100000001, whose thread with 100000002 is used at the
        // end.
        start("100000002")
        val activity = start("100000001")
        val old = SILNativeSessionStore.shared().current().e2ee.getJSONObject("identity").getString("fingerprint")
        // The vault entry's name is the SHA-256 of the fingerprint as lower-case hex, two digits
        // per byte, so a byte 0x0a gives 0a. Removing the entry leaves the session pointing at a
        // key the device lacks.
        val entry = MessageDigest.getInstance("SHA-256").digest(old.toByteArray()).joinToString("") { "%02x".format(it) }
        RuntimeEnvironment.getApplication().getSharedPreferences("sil_secure_vault", Context.MODE_PRIVATE).edit().remove(entry).commit()
        openSettings(activity)
        click(activity, "التشفير والاستعادة")
        waitUntil("the missing key") { shows(activity, "مفتاح الرسائل غير موجود") }
        // A stale csrf: the rotation is refused once with 419, the session refreshed and the rotation replayed.
        server.sessions.values.forEach { it.csrf = "stale" }
        click(activity, "بدء تشفير جديد، يغيّر هوية الحساب ورمز الأمان للرسائل الجديدة")
        // Waits up to 60 seconds, since a new identity is made and sent, and the rotation is
        // replayed once.
        waitUntil("the healthy state", seconds = 60) { shows(activity, "التشفير مفعّل") }
        val renewed = server.accountByNumber("100000001")!!.identity!!.getString("fingerprint")
        // The account gets a new fingerprint, and the local session holds the same one.
        assertNotEquals(old, renewed)
        assertEquals(renewed, SILNativeSessionStore.shared().current().e2ee.getJSONObject("identity").getString("fingerprint"))
        click(activity, "رجوع")
        activity.onBackPressed()
        waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }
        SILTestSupport.openThread(activity, "باسل")
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText("بعد المفتاح الجديد")
        click(activity, "إرسال")
        // The send succeeds, showing that the new key is usable.
        waitUntil("the sent message") { server.messages.size == 1 && shows(activity, "بعد المفتاح الجديد") }
    }

    /** Another install: its own device cookie and session, over HTTPS to the stand-in. */
    private class OtherDevice(deviceId: String) {
        /**
         * The device id cookie marks this as another install.
         */
        private var cookies = "sil_device=$deviceId"
        private var csrf = ""

        /**
         * A first session request gets the cookie and csrf token that later posts send.
         */
        init { post("session") }

        fun post(action: String, vararg fields: Pair<String, String>): JSONObject {
            val connection = URL("https://service.example/chat/mobile-api.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Cookie", cookies)
            // Values are URL-encoded, and action and csrf come first.
            val form = (listOf("action" to action, "csrf" to csrf) + fields).joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
            connection.outputStream.use { it.write(form.toByteArray()) }
            val status = connection.responseCode
            // Each Set-Cookie keeps only its name=value part and is appended to the cookies sent
            // next.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { cookies += "; " + it.substringBefore(";") }
            // Error statuses carry their JSON on the error stream.
            val body = JSONObject(String((if (status < 400) connection.inputStream else connection.errorStream).readBytes()))
            // The token is replaced only when the reply carries a non-empty one.
            body.optString("csrf").takeIf { it.isNotEmpty() }?.let { csrf = it }
            return body
        }
    }
}
