/*
 * Checks MainActivity's profile screens against SILStubServer data: a peer's profile opened from
 * the thread header, its avatar, the own-profile editor, and the shared-files list with its
 * filter, search and paging. setUp gives 100000001 a bio, and tests wait for that text to know the
 * profile has loaded. onTop reads only the last child of the content frame, the screen on top, so
 * texts on screens below it are ignored.
 */
package com.solsalia.sil

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.views
import com.solsalia.sil.SILTestSupport.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityProfileTest : SILAppTestBase() {
    @Before fun setUp() { server.accountByNumber("100000001")!!.bio = "أحب القراءة" }


    /** Texts and descriptions of the screen shown on top of all others. */
    private fun onTop(activity: MainActivity): List<String> {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)!!
        // Collects the texts of shown TextViews and their content descriptions, giving both when a
        // view has both.
        return views(root.getChildAt(root.childCount - 1)).filter { it.isShown }
            .flatMap { listOfNotNull((it as? TextView)?.text?.toString(), it.contentDescription?.toString()) }
    }

    private fun onTop(activity: MainActivity, text: String) = onTop(activity).any { it.contains(text) }

    /**
     * Content description of the thread header for that peer; clicking it opens the peer's
     * profile.
     */
    private fun header(peer: String) = "$peer، فتح الملف الشخصي"

    private fun openPeerProfile(activity: MainActivity, peer: String) {
        click(activity, peer)
        waitUntil("the thread") { onTop(activity, header(peer)) }
        click(activity, header(peer))
    }

    /**
     * Returns the first shown EditText with that hint, or null once the editor is closed.
     */
    private fun field(activity: MainActivity, hint: String): EditText? =
        views(activity.window.decorView).filterIsInstance<EditText>().firstOrNull { it.isShown && it.hint == hint }

    @Test fun thePeersProfileOpensFromTheThreadAndReturnsToIt() {
        val activity = signIn("100000002")
        openPeerProfile(activity, "أمل")
        // The profile shows the bio set in setUp and the peer's number.
        waitUntil("the profile") { onTop(activity, "أحب القراءة") && onTop(activity, "100000001") }
        click(activity, "مراسلة")
        waitUntil("the thread after the message action") { onTop(activity, header("أمل")) }
        click(activity, header("أمل"))
        waitUntil("the profile again") { onTop(activity, "أحب القراءة") }
        // Back from a profile opened from a thread returns to that thread.
        @Suppress("DEPRECATION") activity.onBackPressed()
        waitUntil("the thread after back") { onTop(activity, header("أمل")) }
    }

    @Test fun thePeersAvatarLoadsFromTheMediaHostAndOpensItsPreview() {
        // An 8 by 8 PNG becomes 100000001's avatar.
        server.setAvatar("100000001", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        val activity = signIn("100000002")
        openPeerProfile(activity, "أمل")
        fun avatar(): View? = views(activity.window.decorView).firstOrNull { it.isShown && it.contentDescription == "الصورة الشخصية لـأمل" }
        // The avatar view is a group whose second child is the ImageView; the wait ends once that
        // child holds a decoded bitmap.
        waitUntil("the avatar image") { ((avatar() as? ViewGroup)?.getChildAt(1) as? ImageView)?.drawable is BitmapDrawable }
        avatar()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test fun aFailedProfileLoadShowsTheErrorAndRetryLoadsIt() {
        // Only the first profile request fails, so the retry succeeds.
        server.failNext("profile", 503)
        val activity = signIn("100000002")
        openPeerProfile(activity, "أمل")
        waitUntil("the error") { onTop(activity, "تعذر إكمال الطلب، أعد المحاولة") }
        click(activity, "إعادة المحاولة")
        waitUntil("the profile") { onTop(activity, "أحب القراءة") }
    }

    @Test fun anInvalidNameIsRefusedAndAValidOneIsSavedAndShown() {
        signIn("100000002")
        val activity = signIn("100000001")
        click(activity, "ملفي الشخصي")
        waitUntil("the own profile") { onTop(activity, "أحب القراءة") }
        click(activity, "تعديل الملف الشخصي")
        // Trimmed, this leaves one letter, so the app refuses it without changing the server's
        // name.
        field(activity, "اسم العرض")!!.setText(" ب ")
        click(activity, "حفظ")
        assertTrue(onTop(activity, "يجب أن يكون الاسم بين حرفين و40 حرفًا"))
        assertEquals("أمل", server.accountByNumber("100000001")!!.name)
        // Surrounding spaces are trimmed before saving, as the server's name shows afterwards.
        field(activity, "اسم العرض")!!.setText("  أمل علي ")
        click(activity, "حفظ")
        // The editor closing shows that the save went through.
        waitUntil("the own profile with the new name") { field(activity, "اسم العرض") == null && onTop(activity, "أمل علي") }
        assertEquals("أمل علي", server.accountByNumber("100000001")!!.name)
        val peer = signIn("100000002")
        click(peer, "أمل علي")
        waitUntil("the peer's thread under the new name") { onTop(peer, header("أمل علي")) }
    }

    @Test fun aFailedSaveKeepsTheEditorWithItsNotice() {
        // The save request fails once. The editor must stay open with the typed name, and the
        // server's name must stay unchanged.
        server.failNext("profile_update", 503)
        val activity = signIn("100000001")
        click(activity, "ملفي الشخصي")
        click(activity, "تعديل الملف الشخصي")
        field(activity, "اسم العرض")!!.setText("أمل علي")
        click(activity, "حفظ")
        waitUntil("the notice") { onTop(activity, "تعذر إكمال الطلب، أعد المحاولة") }
        assertEquals("أمل علي", field(activity, "اسم العرض")!!.text.toString())
        assertEquals("أمل", server.accountByNumber("100000001")!!.name)
    }

    @Test fun sharedFilesAreListedFilteredSearchedAndLoadedOlder() {
        for (i in 1..21) {
            // Sorting by i mod 3 gives seven each of PDF, JPEG and M4A files; 1, 4, …, 19 are the
            // PDFs.
            val (name, mime) = when (i % 3) { 1 -> "تقرير $i.pdf" to "application/pdf"; 2 -> "صورة $i.jpg" to "image/jpeg"; else -> "تسجيل $i.m4a" to "audio/mp4" }
            server.storeAttachments("100000001", "100000002", listOf(JSONObject().put("name", name).put("mime", mime).put("size", 2048) to ByteArray(2048)))
        }
        val activity = signIn("100000002")
        openPeerProfile(activity, "أمل")
        waitUntil("the shared summary") { "21 ملف" in onTop(activity) }
        click(activity, "الملفات المشتركة")
        // The first page holds 20 of the 21 files.
        waitUntil("the newest page") { "20 ملف" in onTop(activity) }
        click(activity, "مستندات")
        // The documents filter leaves the PDFs of that page: 4, 7, 10, 13, 16 and 19.
        assertTrue("6 ملف" in onTop(activity))
        field(activity, "ابحث باسم الملف")!!.setText("تقرير 1")
        // Matching by substring, the search keeps 10, 13, 16 and 19.
        assertTrue("4 ملف" in onTop(activity))
        val list = views(activity.window.decorView).filterIsInstance<ListView>().first { it.isShown }
        // Scrolling to the last row brings the load-more row into view.
        list.setSelection(list.adapter.count - 1)
        waitUntil("the load-more row") { onTop(activity, "تحميل ملفات أقدم") }
        click(activity, "تحميل ملفات أقدم")
        // The older page adds file 1, which passes both the filter and the search, giving 5.
        waitUntil("the older page, still filtered and searched") { "5 ملف" in onTop(activity) }
    }

    @Test fun aSharedFileOpensDecryptedInAViewer() {
        signIn("100000002")
        val activity = signIn("100000001")
        val me = server.accountByNumber("100000001")!!
        val peer = server.accountByNumber("100000002")!!
        // Each recipient is that account's identity JSON plus its user_key.
        val recipients = JSONArray(listOf(me, peer).map { JSONObject(it.identity.toString()).put("user_key", it.key) })
        val data = "عقد موقّع".toByteArray()
        val transaction = SILNativeMessageCrypto.newClientTransactionId()
        // Seals the attachment as 100000001 for both accounts, using the key the app keeps in
        // SILSecureVault under 100000001's fingerprint. It is scoped to the direct thread with
        // 100000002 and tied to the transaction id stored with it.
        val sealed = SILNativeMessageCrypto.encryptAttachmentV2(data, "عقد.pdf", "application/pdf", recipients,
            SILSecureVault.read(activity, me.identity!!.getString("fingerprint"))!!, "direct",
            SILNativeMessageCrypto.attachmentScopeRef("direct", peer.key, recipients), transaction, 0)
        server.storeAttachments("100000001", "100000002", listOf(JSONObject().put("size", data.size).put("e2ee", sealed.meta) to sealed.ciphertext), transaction)
        openPeerProfile(activity, "باسل")
        waitUntil("the shared summary") { "1 ملف" in onTop(activity) }
        click(activity, "الملفات المشتركة")
        // The file row is found by a content description that starts with the file name.
        fun row(): View? = views(activity.window.decorView).firstOrNull { it.isShown && it.contentDescription?.startsWith("عقد.pdf") == true }
        waitUntil("the file row") { row() != null }
        row()!!.performClick()
        // Clicking decrypts the file and starts a viewer activity, which the shadow records.
        waitUntil("the viewer") { shadowOf(activity).peekNextStartedActivity() != null }
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The provider's "previews" path is the cache directory.
        assertArrayEquals(data, java.io.File(activity.cacheDir, viewer.data!!.path!!.removePrefix("/previews/")).readBytes())
    }
}
