package com.solsalia.sil

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.solsalia.sil.stubs.AndroidKeyStoreStubProvider
import com.solsalia.sil.stubs.SILStubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared steps of the tests: the stand-in server, waiting for the app, reading its screens. */
object SILTestSupport {
    /** Starts the stand-in server empty and forgets the app's session and cookies. */
    fun freshServer(): SILStubServer {
        val server = SILStubServer.start()
        server.reset()
        AndroidKeyStoreStubProvider.install()
        signOutLocally()
        return server
    }

    /** As a new start of the app on this install: no session, no cookies, no cached threads. */
    fun signOutLocally() {
        CookieManager.getInstance().removeAllCookies(null)
        SILNativeSessionStore.shared().resetAuthorization("test")
        SILNativeConversationStore.shared().clearAll("test")
    }

    /** Logs in through the sign-in screen; a device waiting for approval is approved on the server. */
    fun signIn(activity: Activity, server: SILStubServer, number: String, password: String) {
        waitUntil("the sign-in screen") { shows(activity, "دخول آمن") }
        composeType(activity, "رقم صِل", number)
        composeType(activity, "كلمة المرور", password)
        composeClick(activity, "دخول آمن")
        waitUntil("the home screen or the approval wait") { shows(activity, "ملفي الشخصي") || server.pendingApprovals(number).isNotEmpty() }
        server.pendingApprovals(number).forEach { server.approve(it.id, true) }
        waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }
    }

    /** A new start of the app on this install, signed in as the account, its identity registered. */
    fun launchSignedIn(server: SILStubServer, number: String, password: String = "secret-pass"): ActivityController<MainActivity> {
        signOutLocally()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        signIn(controller.get(), server, number, password)
        waitUntil("the identity") { SILNativeSessionStore.shared().current().e2eeReady }
        return controller
    }

    /** Opens the home row's thread and waits until it has loaded and takes input. */
    fun openThread(activity: Activity, row: String) {
        click(activity, row)
        waitUntil("the thread $row") {
            !shows(activity, "جارٍ تحميل المحادثة…") && views(activity.window.decorView).any { it is EditText && it.isShown }
        }
    }

    /** Long-presses the shown view whose text is this. */
    fun longClick(activity: Activity, text: String) {
        var target: View? = views(activity.window.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == text }
        while (target != null && !target.isLongClickable) target = target.parent as? View
        target!!.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks the item with this label in the latest list dialog. */
    fun chooseInDialog(label: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(dialog).items.map { it.toString() }
        shadowOf(dialog).clickOnItem(items.indexOf(label))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    fun waitUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            // The app's own timers (polls, animations) run on the looper's clock, moved on here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** Texts of the shown TextViews, and of the Compose screens' semantics. */
    fun texts(activity: Activity): List<String> {
        val root = activity.window.decorView
        val shown = views(root).filter { it.isShown }
        return shown.filterIsInstance<TextView>().map { it.text.toString() } +
            shown.mapNotNull { it.contentDescription?.toString() } +
            composeNodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    fun shows(activity: Activity, text: String): Boolean = texts(activity).any { it.contains(text) }

    fun composeNodes(activity: Activity): List<SemanticsNode> =
        views(activity.window.decorView).filter { it is RootForTest && it.isShown }
            .flatMap { (it as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /** Clicks the Compose button whose text is this. */
    fun composeClick(activity: Activity, text: String) {
        val node = composeNodes(activity).firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && mergedTexts(node).any { it == text }
        } ?: error("no Compose button '$text' in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun composeEnabled(activity: Activity, text: String): Boolean = composeNodes(activity).first { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && mergedTexts(node).any { it == text }
    }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the Compose field described by this label (or the label it begins). */
    fun composeType(activity: Activity, label: String, text: String) {
        val fields = composeNodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fun described(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val node = fields.firstOrNull { label in described(it) } ?: fields.firstOrNull { node -> described(node).any { it.startsWith(label) } }
            ?: error("no Compose field '$label'")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun mergedTexts(node: SemanticsNode): List<String> =
        (listOf(node) + node.children).flatMap { child -> child.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the shown View whose text or description is this. */
    fun click(activity: Activity, text: String) {
        val view = views(activity.window.decorView).firstOrNull {
            it.isShown && (it.contentDescription?.toString() == text || (it as? TextView)?.text?.toString() == text)
        } ?: error("no view '$text' in ${texts(activity)}")
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Opens the debug preview with its extras; the activity is closed after each test. */
abstract class SILPreviewTestBase {
    private var controller: ActivityController<SILKotlinFoundationDebugActivity>? = null

    @After fun closePreview() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.reset()
    }

    /** A null extra is left out, as a start without it. */
    fun preview(vararg extras: Pair<String, Any?>): Activity {
        closePreview()
        val intent = Intent(RuntimeEnvironment.getApplication(), SILKotlinFoundationDebugActivity::class.java)
        extras.forEach { (name, value) -> if (value is Boolean) intent.putExtra(name, value) else if (value != null) intent.putExtra(name, value.toString()) }
        return Robolectric.buildActivity(SILKotlinFoundationDebugActivity::class.java, intent).also { controller = it }.setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }
}

/** The app with the stand-in server and two accounts, أمل (100000001) and باسل (100000002); each start closes the last. */
abstract class SILAppTestBase {
    lateinit var server: SILStubServer
    var controller: ActivityController<MainActivity>? = null

    @Before fun startServer() {
        server = SILTestSupport.freshServer()
        server.register("100000001", "secret-pass", name = "أمل")
        server.register("100000002", "secret-pass", name = "باسل")
    }

    @After fun closeApp() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A new start of the app on this install, signed in as the account. */
    fun signIn(number: String): MainActivity {
        controller?.pause()?.stop()?.destroy()
        return SILTestSupport.launchSignedIn(server, number).also { controller = it }.get()
    }
}
