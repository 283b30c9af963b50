/*
 * Drives MainActivity through calls between account 100000001, signed in on this install by setUp,
 * and 100000002, whose side FarEnd plays with its own PeerConnection. FarEnd sends and reads
 * signals through SILStubServer's call actions. Most tests start or receive a call from the UI,
 * then keep calling FarEnd.pump inside waitUntil so offers, answers and candidates flow both ways
 * until the call screen shows its connected text. Others cover the permission request, a TURN
 * answer that arrives after hang-up, and a session revoked mid-call.
 */
package com.solsalia.sil

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import com.solsalia.sil.SILTestSupport.click
import com.solsalia.sil.SILTestSupport.shows
import com.solsalia.sil.SILTestSupport.views
import com.solsalia.sil.SILTestSupport.waitUntil
import com.solsalia.sil.stubs.SILStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.time.Duration

/** Calls of أمل (this install) with باسل, whose end the test plays through the server and the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityCallTest {
    private lateinit var server: SILStubServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        server = SILTestSupport.freshServer()
        server.register("100000001", "secret-pass", name = "أمل")
        server.register("100000002", "secret-pass", name = "باسل")
        // setup() takes the activity through create, start and resume, so its views exist before
        // signIn clicks through them.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        SILTestSupport.signIn(activity, server, "100000001", "secret-pass")
        // Tests act only once the shared session store reports e2eeReady, so no test starts while
        // that flag is still false.
        waitUntil("the identity") { SILNativeSessionStore.shared().current().e2eeReady }
    }

    @After fun tearDown() {
        controller.pause().stop().destroy()
        // Runs the tasks that destroy posted to the main looper before this test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric then reports these permissions as granted, so the app goes on without a runtime
     * request. aDeniedMicrophoneEndsTheCallAsPermissionDenied calls no grant, which makes the app
     * ask.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Opens the thread with باسل and presses one of its call buttons. */
    private fun call(button: String) {
        click(activity, "باسل")
        // Opening the thread is asynchronous, so the button is clicked only once it is shown.
        waitUntil("the thread") { shows(activity, button) }
        click(activity, button)
    }

    /**
     * Returns the first SILCallPulseView in the window, or null; the tests read null as the call
     * screen having closed.
     */
    private fun screen(): SILCallPulseView? = views(activity.window.decorView).filterIsInstance<SILCallPulseView>().firstOrNull()

    /**
     * Only shown TextViews inside the call screen count, with an exact text match, so the same
     * text elsewhere in the window never satisfies a wait. The result is false when no call screen
     * exists.
     */
    private fun onScreen(text: String): Boolean =
        screen()?.let { root -> views(root).any { it.isShown && (it as? TextView)?.text?.toString() == text } } == true

    /**
     * Any SDP create or set failure fails the test through fail(). created receives each created
     * description and does nothing by default.
     */
    private fun sdpObserver(created: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = created(description)
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = fail(error)
        override fun onSetFailure(error: String) = fail(error)
    }

    /** باسل's end of a call: a stand-in peer connection, signalling straight through the server as another device would. */
    private inner class FarEnd(video: Boolean) {
        /**
         * Empty until answer or ring sets it from the server's call id. act sends it with every
         * action, so one of them must run first.
         */
        var callId = ""
        var state: PeerConnection.PeerConnectionState? = null
        /**
         * Id of the last signal pump applied, sent as after so that each signal is read once; 0
         * asks for all of them.
         */
        private var cursor = 0L
        private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        /**
         * No ICE servers are given. Every local candidate goes to the app as a candidate signal
         * whose JSON uses the same three keys pump reads back. Connection state changes land in
         * state for the tests' CONNECTED checks.
         */
        private val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                signal("candidate", JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp).toString())
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) { state = newState }
        })

        /**
         * Always adds an audio track, and a video track only for video calls, both under the
         * stream id far.
         */
        init {
            connection.addTrack(factory.createAudioTrack("far-audio", factory.createAudioSource(MediaConstraints())), listOf("far"))
            if (video) connection.addTrack(factory.createVideoTrack("far-video", factory.createVideoSource(false)), listOf("far"))
        }

        /**
         * Runs an action on the server as 100000002 with this call's id and any extra fields, and
         * returns the JSON body.
         */
        fun act(action: String, vararg fields: Pair<String, String>): JSONObject = server.callAs("100000002", action, "call_id" to callId, *fields)

        private fun signal(kind: String, payload: String) { act("call_signal", "kind" to kind, "payload" to payload) }

        /** Waits for the app's call to ring for باسل and answers it. */
        fun answer() {
            // call_incoming holds a null call until the app's call reaches the server for
            // 100000002.
            waitUntil("the call ringing for باسل") { !server.callAs("100000002", "call_incoming").isNull("call") }
            // A second request reads the id. Answering here happens only on the server; the SDP
            // answer to the app's offer comes later, in pump.
            callId = server.callAs("100000002", "call_incoming").getJSONObject("call").getLong("id").toString()
            act("call_answer")
        }

        /** Calls أمل and sends the offer. */
        fun ring() {
            val amal = server.accountByNumber("100000001")!!.key
            // Starts an audio call to أمل's account key and keeps its id.
            callId = server.callAs("100000002", "call_start", "to" to amal, "kind" to "audio").getJSONObject("call").getLong("id").toString()
            // Once the offer exists, it is sent as an offer signal and then set as the local
            // description.
            connection.createOffer(sdpObserver { offer -> signal("offer", offer.description); connection.setLocalDescription(sdpObserver(), offer) }, MediaConstraints())
        }

        /** Applies what the app sent since last time, answering an offer, and tells the call's state on the server. */
        fun pump(): String {
            // call_state returns the signals after cursor, together with the call and its state.
            val body = act("call_state", "after" to "$cursor")
            val signals = body.getJSONArray("signals")
            for (index in 0 until signals.length()) {
                val signal = signals.getJSONObject(index)
                // The cursor moves to each signal as it is read, so the next pump asks only for
                // later ones.
                cursor = signal.getLong("id")
                val payload = signal.getString("payload")
                // An offer (the app calling) is applied and answered, and an answer (after ring)
                // is applied. Candidates must be accepted or the test fails, and other kinds are
                // skipped.
                when (signal.getString("kind")) {
                    "offer" -> {
                        connection.setRemoteDescription(sdpObserver(), SessionDescription(SessionDescription.Type.OFFER, payload))
                        connection.createAnswer(sdpObserver { answer -> signal("answer", answer.description); connection.setLocalDescription(sdpObserver(), answer) }, MediaConstraints())
                    }
                    "answer" -> connection.setRemoteDescription(sdpObserver(), SessionDescription(SessionDescription.Type.ANSWER, payload))
                    "candidate" -> JSONObject(payload).let { assertTrue(connection.addIceCandidate(IceCandidate(it.getString("sdpMid"), it.getInt("sdpMLineIndex"), it.getString("candidate")))) }
                }
            }
            // Returns the server's state for the call, such as answered, rejected or ended, which
            // the tests compare.
            return body.getJSONObject("call").getString("state")
        }
    }

    @Test fun anOutgoingAudioCallConnectsAndItsEndReachesTheOtherSide() {
        grant(Manifest.permission.RECORD_AUDIO)
        call("مكالمة صوتية")
        val far = FarEnd(video = false)
        far.answer()
        // pump runs on every poll, since each run delivers the app's offer and candidates and
        // sends back FarEnd's answer; without it the call never connects.
        waitUntil("the connected call") { far.pump(); onScreen("متصل") }
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, far.state)
        click(activity, "إنهاء المكالمة")
        // After hang-up, pump returns ended once the app's end has reached the server.
        waitUntil("the end at باسل's side") { far.pump() == "ended" }
        waitUntil("the call screen to close") { screen() == null }
    }

    @Test fun aVideoCallShowsTheLocalAndRemoteVideo() {
        // Both permissions are granted, since the video call also asks for the camera.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        call("مكالمة فيديو")
        val far = FarEnd(video = true)
        far.answer()
        waitUntil("the connected call") { far.pump(); onScreen("متصل") }
        val shown = screen()!!
        // Once connected, both the local and the remote video views of the call screen must be
        // shown.
        assertTrue(shown.localVideo.isShown)
        assertTrue(shown.remoteVideo.isShown)
    }

    @Test fun anIncomingCallIsRejectedAndTheNextOneAccepted() {
        grant(Manifest.permission.RECORD_AUDIO)
        // ring makes FarEnd the caller, so here the app answers the offer and pump applies the
        // app's answer.
        val first = FarEnd(video = false).apply { ring() }
        waitUntil("the incoming call") { onScreen("مكالمة صوتية واردة") }
        click(activity, "رفض")
        waitUntil("the rejection at باسل's side") { first.pump() == "rejected" }
        waitUntil("the call screen to close") { screen() == null }

        // A new FarEnd, with its own connection and call id, checks that a rejected call leaves
        // the app able to take the next one.
        val second = FarEnd(video = false).apply { ring() }
        waitUntil("the second incoming call") { onScreen("مكالمة صوتية واردة") }
        click(activity, "قبول")
        waitUntil("the connected call") { second.pump(); onScreen("متصل") }
        // answered is the server's state once the app has accepted.
        assertEquals("answered", second.pump())
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, second.state)
    }

    @Test fun aDeniedMicrophoneEndsTheCallAsPermissionDenied() {
        call("مكالمة صوتية")
        // No permission was granted, so the app requests one, and the shadow records that request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The denial is fed straight to the activity with the request's own code.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onScreen("المكالمة تحتاج إذن الميكروفون، والكاميرا للفيديو"))
        // The denied call never reached the server, since no call exists there.
        assertTrue(server.calls.isEmpty())
    }

    @Test fun aTurnAnswerForACallAlreadyEndedIsDropped() {
        grant(Manifest.permission.RECORD_AUDIO)
        // hold keeps the server's call_turn answer back until release is counted down; answered
        // turns true once that answer is sent.
        val turn = server.hold("call_turn")
        call("مكالمة صوتية")
        waitUntil("the TURN preflight") { onScreen("جارٍ تجهيز مسار صِل…") }
        // Hangs up while the TURN answer is still held.
        click(activity, "إنهاء المكالمة")
        turn.release.countDown()
        waitUntil("the held TURN answer") { turn.answered }
        // Time for the answer to reach the app and for any call it started to reach the server.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }
        assertTrue(server.calls.isEmpty())
    }

    @Test fun a401MidCallEndsItAsAuthExpired() {
        grant(Manifest.permission.RECORD_AUDIO)
        call("مكالمة صوتية")
        val far = FarEnd(video = false)
        far.answer()
        waitUntil("the connected call") { far.pump(); onScreen("متصل") }
        // Ends every session of 100000001 on the server while the call is connected.
        server.revokeSessions("100000001")
        // The app must close the call screen and show sign-in, with the expected notice as its
        // latest toast.
        waitUntil("the sign-in screen") { screen() == null && shows(activity, "دخول آمن") }
        assertEquals("انتهت الجلسة وأُنهيت المكالمة", ShadowToast.getTextOfLatestToast())
    }
}
