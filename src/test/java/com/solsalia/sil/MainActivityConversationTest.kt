/*
 * Tests conversations across accounts on one install: signIn from SILAppTestBase returns the
 * activity signed in as the given number. Each test signs the reading account in before the
 * sender, then again to read. Messages go out through the compose box. Checks read the window's
 * texts or SILStubServer's stored messages, which two tests also alter to test failed decryption
 * and a changed peer key.
 */
package com.solsalia.sil

import android.widget.EditText
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import com.solsalia.sil.SILTestSupport.waitUntil
import com.solsalia.sil.stubs.SILStubServer
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityConversationTest : SILAppTestBase() {

    /**
     * Types into the first shown EditText, the compose box, and presses send.
     */
    private fun send(activity: MainActivity, text: String) {
        val input = views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }
        input.setText(text)
        click(activity, "إرسال")
    }

    @Test fun directMessageReachesThePeerAndTheSender() {
        signIn("100000001")
        val sender = signIn("100000002")
        SILTestSupport.openThread(sender, "أمل")
        send(sender, "مرحبا يا أمل")
        waitUntil("the sent message") { shows(sender, "مرحبا يا أمل") }
        val reader = signIn("100000001")
        click(reader, "باسل")
        waitUntil("the received message") { shows(reader, "مرحبا يا أمل") }
    }

    @Test fun groupMessageReachesEveryMember() {
        // Creates a group holding both accounts; the sender opens it by its name.
        server.createGroup("العائلة", "100000001", "100000002")
        signIn("100000001")
        val sender = signIn("100000002")
        SILTestSupport.openThread(sender, "العائلة")
        send(sender, "أهلا بالجميع")
        waitUntil("the sent message") { shows(sender, "أهلا بالجميع") }
        val reader = signIn("100000001")
        click(reader, "العائلة")
        waitUntil("the received message") { shows(reader, "أهلا بالجميع") }
    }

    @Test fun aTamperedCiphertextShowsTheFailurePlaceholder() {
        signIn("100000001")
        val sender = signIn("100000002")
        SILTestSupport.openThread(sender, "أمل")
        send(sender, "سر")
        waitUntil("the sent message") { server.messages.isNotEmpty() }
        val stored = server.messages.single()
        // Swaps the first character between A and B, so the stored ciphertext changes in one place
        // while the rest stays as sent.
        stored.text = (if (stored.text.startsWith("A")) "B" else "A") + stored.text.substring(1)
        val reader = signIn("100000001")
        click(reader, "باسل")
        waitUntil("the placeholder") { shows(reader, "تعذر فك الرسالة") }
        assertFalse(shows(reader, "سر\n"))
    }

    @Test fun aPeerKeyChangedWithoutSignedRotationStopsTheSend() {
        signIn("100000002")
        val sender = signIn("100000001")
        SILTestSupport.openThread(sender, "باسل")
        send(sender, "الأولى")
        waitUntil("the first message") { shows(sender, "الأولى") }
        val peer = server.accountByNumber("100000002")!!
        // Two fresh P-256 keys, with a fingerprint that SILStubServer computes from them, replace
        // the peer's identity on the server without any signed rotation.
        val enc = jwk(); val sign = jwk()
        peer.identity = JSONObject().put("fingerprint", SILStubServer.fingerprint(enc, sign)).put("enc_public_jwk", enc).put("sign_public_jwk", sign)
        send(sender, "الثانية")
        // The app must refuse with a dialog, and the server must hold only the first message.
        waitUntil("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(server.messages.size == 1)
    }

    @Test fun deleteForEveryoneBlanksTheMessageForBoth() {
        signIn("100000002")
        val sender = signIn("100000001")
        SILTestSupport.openThread(sender, "باسل")
        send(sender, "رسالة للحذف")
        waitUntil("the message") { shows(sender, "رسالة للحذف") }
        SILTestSupport.longClick(sender, "رسالة للحذف")
        SILTestSupport.chooseInDialog("حذف لدى الطرفين")
        waitUntil("the blanked message") { !shows(sender, "رسالة للحذف") && shows(sender, "تم حذف هذه الرسالة") }
        val reader = signIn("100000002")
        click(reader, "أمل")
        waitUntil("the blanked message for the peer") { shows(reader, "تم حذف هذه الرسالة") }
        assertFalse(shows(reader, "رسالة للحذف"))
    }

    @Test fun aFailedLoadShowsTheErrorAndRetryLoadsThenBackCloses() {
        signIn("100000002")
        val reader = signIn("100000001")
        // Only the next messages request fails, so the retry loads.
        server.failNext("messages", 503)
        click(reader, "باسل")
        waitUntil("the load error") { shows(reader, "تعذر تحميل المحادثة") }
        click(reader, "إعادة المحاولة")
        // The thread counts as loaded once the loading text is gone and a compose box is shown.
        waitUntil("the loaded thread") { !shows(reader, "جارٍ تحميل المحادثة…") && views(reader.window.decorView).any { it is EditText && it.isShown } }
        @Suppress("DEPRECATION") reader.onBackPressed()
        waitUntil("the home screen") { shows(reader, "ملفي الشخصي") && views(reader.window.decorView).none { it is EditText && it.isShown } }
    }

    /**
     * Returns the public key of a fresh P-256 pair as a JWK, with x and y each encoded from
     * exactly 32 bytes.
     */
    private fun jwk(): JSONObject {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public as ECPublicKey
        fun coordinate(value: java.math.BigInteger): String {
            // toByteArray is big-endian two's complement. A coordinate with its top bit set gives
            // 33 bytes with a leading zero, which takeLast drops. A small coordinate gives 31
            // bytes and gets one zero byte in front. Either way encodeToString sees 32 bytes and
            // returns 43 characters.
            val bytes = value.toByteArray().takeLast(32).toByteArray()
            return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32 - bytes.size) + bytes)
        }
        return JSONObject().put("kty", "EC").put("crv", "P-256").put("x", coordinate(key.w.affineX)).put("y", coordinate(key.w.affineY))
    }
}
