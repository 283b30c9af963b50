/*
 * Drives the real MainActivity under Robolectric against a stub server, covering sign-up, login,
 * wrong passwords, support-code recovery, new-device approval, session revocation and a late reply
 * to an abandoned form. Each test seeds accounts on a fresh SILStubServer in setUp. It then
 * launches the activity through launch, which waits for the sign-in screen, and types into and
 * clicks Compose nodes by their labels, waiting for text that marks the next screen. Some tests
 * also act on the server directly to approve, revoke or read back state, and tearDown ends the
 * activity through the kept controller.
 */
package com.solsalia.sil

import android.os.Looper
import com.solsalia.sil.SILTestSupport.composeClick
import com.solsalia.sil.SILTestSupport.composeEnabled
import com.solsalia.sil.SILTestSupport.composeType
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.waitUntil
import com.solsalia.sil.stubs.SILStubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivitySignInTest {
    /**
     * Replaced before every test, so accounts registered in one test never reach another.
     */
    private lateinit var server: SILStubServer
    /**
     * Stays null until launch runs; tearDown uses it to end the activity, and the revocation test
     * uses it to pause and resume.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before fun setUp() { server = SILTestSupport.freshServer() }

    @After fun tearDown() {
        // When no activity was launched, the null checks make this chain do nothing.
        controller?.pause()?.stop()?.destroy()
        // Draining the main looper after destroy runs any work the teardown posted before the next
        // test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): MainActivity {
        // The controller is stored before the wait below, so tearDown can still end the activity
        // if that wait fails.
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        // Waits for the label that the login button also carries, so the form is ready before any
        // typing.
        waitUntil("the sign-in screen") { shows(activity, "دخول آمن") }
        return activity
    }

    /**
     * Fills the number and password fields and presses the login button without waiting for the
     * result, so each caller then waits for the screen it expects.
     */
    private fun login(activity: MainActivity, number: String, password: String) {
        composeType(activity, "رقم صِل", number)
        composeType(activity, "كلمة المرور", password)
        composeClick(activity, "دخول آمن")
    }

    /**
     * Waits for a label that the tests treat as showing only on the home screen.
     */
    private fun home(activity: MainActivity) = waitUntil("the home screen") { shows(activity, "ملفي الشخصي") }

    /**
     * Another account with a name is registered first, and the new account's home must show that
     * name along with the settings entry.
     */
    @Test fun registerReachesHomeWithTheOtherAccountsThreads() {
        server.register("200000002", "secret-pass", name = "سلمى")
        val activity = launch()
        composeClick(activity, "حساب جديد")
        composeType(activity, "رقم صِل الجديد", "100000001")
        composeType(activity, "كلمة المرور", "secret-pass")
        composeType(activity, "تأكيد كلمة المرور", "secret-pass")
        // Without this step the server refuses the registration, as the next test shows.
        acceptTerms(activity)
        composeClick(activity, "إنشاء الحساب")
        home(activity)
        assertTrue(shows(activity, "سلمى"))
        assertTrue(shows(activity, "الإعدادات"))
    }

    /**
     * Takes the first Compose node that has a toggleable state and invokes its click action
     * directly instead of sending a touch; the !! fails the test if that node has no click action.
     */
    private fun acceptTerms(activity: MainActivity) {
        val switch = SILTestSupport.composeNodes(activity).first {
            androidx.compose.ui.semantics.SemanticsProperties.ToggleableState in it.config
        }
        switch.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * The terms are left unaccepted, so the refusal text must come back from the server's reply.
     */
    @Test fun registrationRefusedWithoutTermsShowsTheServersMessage() {
        val activity = launch()
        composeClick(activity, "حساب جديد")
        composeType(activity, "رقم صِل الجديد", "100000001")
        composeType(activity, "كلمة المرور", "secret-pass")
        composeType(activity, "تأكيد كلمة المرور", "secret-pass")
        composeClick(activity, "إنشاء الحساب")
        waitUntil("the terms notice") { shows(activity, "يلزم قبول شروط الاستخدام") }
    }

    @Test fun loginReachesHome() {
        server.register("100000001", "secret-pass")
        val activity = launch()
        login(activity, "100000001", "secret-pass")
        home(activity)
    }

    /**
     * After the error, the login button must still be enabled and the same form must accept the
     * right password without being reloaded.
     */
    @Test fun wrongPasswordShowsTheErrorAndKeepsTheForm() {
        server.register("100000001", "secret-pass")
        val activity = launch()
        login(activity, "100000001", "wrong-pass")
        waitUntil("the error notice") { shows(activity, "رقم صِل أو كلمة المرور غير صحيحة") }
        assertTrue(composeEnabled(activity, "دخول آمن"))
        login(activity, "100000001", "secret-pass")
        home(activity)
    }

    /**
     * The first code entered must be refused; the real code is then read from the stub, and the
     * last check confirms that the server stored the new password.
     */
    @Test fun recoveryWithTheSupportCodeSignsIn() {
        server.register("100000001", "old-password")
        val activity = launch()
        composeClick(activity, "نسيت كلمة المرور؟")
        composeType(activity, "رقم صِل", "100000001")
        composeClick(activity, "طلب الرمز من الدعم الفني")
        waitUntil("the code form") { shows(activity, "مرجع الطلب") }
        composeType(activity, "رمز التفعيل", "00000000")
        composeClick(activity, "تحقق من الرمز")
        waitUntil("the wrong code notice") { shows(activity, "رمز التفعيل غير صحيح") }
        composeType(activity, "رمز التفعيل", server.recoveryCode("100000001")!!)
        composeClick(activity, "تحقق من الرمز")
        waitUntil("the new password form") { shows(activity, "كلمة مرور جديدة") }
        composeType(activity, "كلمة المرور الجديدة", "new-password")
        composeType(activity, "تأكيد كلمة المرور", "new-password")
        composeClick(activity, "حفظ واعتماد هذا الجهاز")
        home(activity)
        assertTrue(server.accountByNumber("100000001")!!.password == "new-password")
    }

    /**
     * The account is registered with another trusted device, so this login stops at the approval
     * wait until the test approves the request on the server.
     */
    @Test fun aNewDeviceWaitsForApprovalThenSignsIn() {
        server.register("100000001", "secret-pass", trustedDevice = "first-phone")
        val activity = launch()
        login(activity, "100000001", "secret-pass")
        waitUntil("the approval wait") { shows(activity, "بانتظار اعتماد الجهاز") }
        // single() also requires exactly one pending request for the account.
        assertTrue(server.approve(server.pendingApprovals("100000001").single().id, true))
        home(activity)
    }

    @Test fun cancellingTheApprovalWaitReturnsToLogin() {
        server.register("100000001", "secret-pass", trustedDevice = "first-phone")
        val activity = launch()
        login(activity, "100000001", "secret-pass")
        waitUntil("the approval wait") { shows(activity, "إلغاء الانتظار") }
        composeClick(activity, "إلغاء الانتظار")
        waitUntil("the login form") { shows(activity, "دخول آمن") }
        // Cancelling must also withdraw the request on the server, not only leave the wait screen.
        assertTrue(server.pendingApprovals("100000001").isEmpty())
    }

    @Test fun aRevokedSessionReturnsToSignIn() {
        server.register("100000001", "secret-pass")
        val activity = launch()
        login(activity, "100000001", "secret-pass")
        home(activity)
        // Revocation waits until the shared session store reports e2eeReady, so it does not race
        // the end of sign-in.
        waitUntil("the identity") { SILNativeSessionStore.shared().current().e2eeReady }
        server.revokeSessions("100000001")
        // The pause and resume cycle is the only event the test gives the activity before it
        // expects the sign-in screen.
        controller!!.pause().resume()
        waitUntil("the sign-in screen") { shows(activity, "دخول آمن") }
        assertFalse(SILNativeSessionStore.shared().current().authenticated)
        // The server no longer knows this install's cookie: the new session waits for approval.
        SILTestSupport.signIn(activity, server, "100000001", "secret-pass")
    }

    /**
     * A wrong-password login is sent, and the user switches to registration before its reply is
     * handled. The looper is then pumped for about 1.5 s so the reply can arrive. The registration
     * title must still show and no error text may appear.
     */
    @Test fun anAnswerForAnAbandonedFormIsDropped() {
        server.register("100000001", "secret-pass")
        val activity = launch()
        login(activity, "100000001", "wrong-pass")
        composeClick(activity, "حساب جديد")
        val deadline = System.currentTimeMillis() + 1500
        // Idling every 20 ms runs the main-thread work that arrives while the real-time deadline
        // passes.
        while (System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(shows(activity, "إنشاء حساب جديد"))
        assertFalse(shows(activity, "غير صحيحة"))
    }
}
