/*
 * Runs at most one call at a time for the activity. Each event (a button, a permission answer, a
 * server reply, a peer-connection state, a lifecycle or session change) goes to the coordinator,
 * and perform carries out the command it returns before redrawing the view. The outgoing path is:
 * permission request, TURN request, call_start, opening media, the offer, then a one-second
 * call_state poll that feeds the other side's signals into the peer connection. The incoming path
 * is found by pollIncoming and rings; after accept it runs permission, TURN, call_answer and
 * media, and the offer arrives as a signal. Every asynchronous answer carries the coordinator
 * generation it was issued under and is dropped once that generation has moved on, and WebRTC
 * callbacks are posted to the main handler before they touch any state.
 */
package com.solsalia.sil

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.Locale
import java.util.UUID

/**
 * MainActivity's audio and video calls. SILCallCoordinator holds the call's phase and identity and answers every event
 * with the command to carry out; SILCallPulseView shows the call; the server hands out TURN credentials, starts the call
 * (owned by one device), relays offer, answer and candidates and ends it; an org.webrtc peer connection carries the media.
 * While signed in, the server is asked every few seconds for a call ringing for the account. Leaving the app (stop) ends
 * the call; so does a change of the signed-in session.
 */
internal class MainActivityCalls(private val activity: MainActivity, private val api: SILNativeAPIClient) {
    /**
     * Main-thread handler for the polls, the duration tick, delayed view removal and WebRTC
     * callbacks; ON_DESTROY clears all of its pending work.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds phase, generation, call id and authorization epoch; every asynchronous path compares
     * its captured generation with this one before acting.
     */
    private val coordinator = SILCallCoordinator()
    /**
     * Generation captured when the permission dialog was launched, so the coordinator can tell
     * whether an answer belongs to the current call; -1 until the first request.
     */
    private var permissionGeneration = -1L
    /**
     * Registered while the class is constructed, because the Activity Result API requires
     * registration before the activity starts. An empty answer map counts as denied, and so does
     * any single refusal, so a video call needs both microphone and camera.
     */
    private val permissions = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
        val id = coordinator.identity()
        perform(coordinator.permission(id.authorizationEpoch, permissionGeneration, id.callId, answers.isNotEmpty() && answers.values.all { it }))
    }
    /**
     * Shared EGL context, created lazily with the first view and reused by the encoder, decoder
     * and camera texture helper; it is released only on ON_DESTROY.
     */
    private var egl: EglBase? = null
    /**
     * Call overlay attached to the content frame; null when no call is shown.
     */
    private var view: SILCallPulseView? = null
    /**
     * Set on ON_DESTROY so that the incoming-call loop stops rescheduling itself.
     */
    private var destroyed = false
    /**
     * Keeps a second incoming-poll loop from starting: the session listener sets it, and
     * pollIncoming clears it when the activity is destroyed or the session is signed out.
     */
    private var pollingIncoming = false

    /** The call shown: the other account, its kind and direction, and what this device set for it. */
    private var peerKey = ""
    /**
     * Also decides which permissions are asked and whether openMedia starts the camera.
     */
    private var video = false
    /**
     * True on the callee side, which answers instead of offering and sends no new offer after an
     * ICE restart.
     */
    private var incoming = false
    /**
     * Local toggles flipped by the screen's buttons; begin resets all three to false.
     */
    private var muted = false
    private var cameraOff = false
    private var speaker = false
    /**
     * Id of the last remote signal applied, sent as after in call_state so the server returns only
     * newer signals; it stays put when a signal fails, so that signal comes back.
     */
    private var signalCursor = 0L
    /**
     * elapsedRealtime at the first ACTIVE render, where 0 means not connected: render starts the
     * timer only from 0, and tick stops when closeMedia resets it.
     */
    private var connectedAt = 0L
    /**
     * Servers from the latest TURN answer, read by openMedia and cleared together with the media.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /** The request that left the call in ERROR, sent again by the screen's retry. */
    private var failed: (() -> Unit)? = null

    /**
     * WebRTC objects created in openMedia and disposed together in closeMedia; null while no media
     * is open.
     */
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var textures: SurfaceTextureHelper? = null
    private var capturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    /**
     * On each session change, a call in progress is given the new authorization epoch, and a
     * signed-in session starts the incoming poll if it is not already running.
     */
    private val sessionListener = SILNativeSessionStore.Listener { snapshot ->
        if (coordinator.phase() != SILCallPhase.IDLE) perform(coordinator.authorizationChanged(snapshot.authorizationEpoch))
        if (snapshot.authenticated && !pollingIncoming) { pollingIncoming = true; pollIncoming() }
    }

    init {
        SILNativeSessionStore.shared().addListener(sessionListener)
        // ON_STOP ends a call in progress through the coordinator. ON_DESTROY tears everything
        // down without the coordinator and clears pending posts first, so no poll or tick runs
        // against disposed objects.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && coordinator.phase() != SILCallPhase.IDLE) perform(coordinator.backgrounded())
            if (event == Lifecycle.Event.ON_DESTROY) {
                destroyed = true
                SILNativeSessionStore.shared().removeListener(sessionListener)
                main.removeCallbacksAndMessages(null)
                closeMedia()
                removeView()
                // Released after removeView, so the renderers built on this context are released
                // first.
                egl?.release()
            }
        })
    }

    /** Whether a TURN answer under this token belongs to the call now under way. */
    fun isCurrent(token: Long): Boolean = coordinator.generation() == token

    /** An audio or video call to the account of this direct thread. */
    fun start(targetId: String, video: Boolean) {
        // A tap while any call is in progress is ignored.
        if (coordinator.phase() != SILCallPhase.IDLE) return
        // The display name comes from the cached conversation with this key; it is empty if there
        // is no such conversation.
        val name = SILNativeSessionStore.shared().current().conversations.firstOrNull { it.optString("key") == targetId }?.optString("name").orEmpty()
        // An outgoing call starts with call id 0, because the server assigns the id later through
        // call_start.
        begin(targetId, name, video, false, 0L, SILCallPhase.PERMISSION_PREFLIGHT)
        askPermissions()
    }

    /**
     * Resets the per-call state, opens a coordinator call under the current authorization epoch,
     * and shows or reuses the overlay.
     */
    private fun begin(key: String, name: String, video: Boolean, incoming: Boolean, callId: Long, phase: SILCallPhase) {
        peerKey = key; this.video = video; this.incoming = incoming
        muted = false; cameraOff = false; speaker = false; signalCursor = 0L; failed = null
        // An outgoing call gets a fresh random start_token, sent with call_start; an incoming call
        // has an empty one and already carries the server's call id.
        coordinator.begin(SILNativeSessionStore.shared().captureAuthorizationEpoch(), if (incoming) "" else UUID.randomUUID().toString(), callId, phase)
        // A view still on screen from a call that just ended (within CLOSE_DELAY_MS) is reused
        // instead of stacking a second overlay.
        val shown = view ?: SILCallPulseView(activity, (egl ?: EglBase.create().also { egl = it }).eglBaseContext, object : SILCallPulseActionListener {
            override fun onAction(action: String) = onCallAction(action)
        }).also {
            view = it
            // -1 is MATCH_PARENT, so the overlay covers the whole content frame.
            activity.findViewById<FrameLayout>(android.R.id.content).addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        shown.setAccessibilityExposure(activity.nativeAccessibilityEnabled())
        shown.showCall(name, video, incoming)
        shown.setMuted(false); shown.setSpeaker(false); shown.setCameraOff(false)
        // A ringing call keeps the status showCall gave it (audio or video).
        if (!incoming) render(null, "")
    }

    private fun askPermissions() {
        // Recorded so that a late permission answer for an earlier call can be discarded.
        permissionGeneration = coordinator.generation()
        permissions.launch(if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
    }

    /**
     * Button events from the overlay, ignored once the call is back to IDLE.
     */
    private fun onCallAction(action: String) {
        if (coordinator.phase() == SILCallPhase.IDLE) return
        // accept moves only a ringing call to permission preflight, and only if the coordinator
        // takes the change. Mute, route and camera act locally on tracks and audio routing without
        // the coordinator. retry clears failed before invoking it, so a second tap cannot repeat
        // the request.
        when (action) {
            "accept" -> if (coordinator.phase() == SILCallPhase.INCOMING_RINGING && coordinator.changePhase(SILCallPhase.PERMISSION_PREFLIGHT)) { render(null, ""); askPermissions() }
            "reject" -> perform(coordinator.end(SILCallTerminalReason.REJECTED))
            "end" -> perform(coordinator.end(SILCallTerminalReason.ENDED))
            "mute" -> { muted = !muted; audioTrack?.setEnabled(!muted); view?.setMuted(muted) }
            "route" -> { speaker = !speaker; audio().isSpeakerphoneOn = speaker; view?.setSpeaker(speaker) }
            "camera" -> {
                // Turning the camera off disables the track but keeps capture running; turning it
                // on again re-shows the preview only when a video track exists.
                cameraOff = !cameraOff
                videoTrack?.setEnabled(!cameraOff)
                view?.setCameraOff(cameraOff)
                if (!cameraOff && videoTrack != null) view?.showLocalVideo(true)
            }
            "retry" -> failed?.also { failed = null }?.invoke()
        }
    }

    /** Carries out what the coordinator asked for one event, then shows the call as it stands. */
    private fun perform(command: SILCallCommand, message: String = "", retry: () -> Unit = {}) {
        // A refused command changes nothing, not even the screen.
        if (!command.accepted) return
        // The current time becomes firstAt, the start of this call's TURN attempts.
        if (command.requestTurn) requestTurn(SystemClock.elapsedRealtime(), false)
        // The CSRF token is refreshed with the session before the same request goes again.
        if (command.retrySameRequest) api.request("session", "GET", null) { _, _, _ -> retry() }
        // After an ICE restart only the caller renegotiates; the callee receives the new offer
        // through the poll.
        if (command.restartIce) { peer?.restartIce(); if (!incoming) offer() }
        if (command.closeMedia) closeMedia()
        // Rendering comes before ended so that the terminal text is on screen before the view is
        // scheduled for removal or removed.
        render(command.terminalReason, message)
        command.terminalReason?.let { ended(it, command.clearSensitive) }
    }

    /**
     * While ringing, the controls stay as showCall set them; otherwise they stay active until
     * TERMINAL.
     */
    private fun render(reason: SILCallTerminalReason?, message: String) {
        val shown = view ?: return
        val phase = coordinator.phase()
        shown.renderPhase(phase, reason?.let { reasonText(it) } ?: message)
        if (phase != SILCallPhase.INCOMING_RINGING) shown.setActiveControls(phase != SILCallPhase.TERMINAL)
        if (phase == SILCallPhase.ACTIVE && connectedAt == 0L) {
            connectedAt = SystemClock.elapsedRealtime()
            tick(coordinator.generation())
        }
    }

    /** Tells the server (unless another device holds the call or the session is gone), then forgets the call. */
    private fun ended(reason: SILCallTerminalReason, clear: Boolean) {
        val callId = coordinator.identity().callId
        if (callId > 0 && !clear && reason != SILCallTerminalReason.ANSWERED_ELSEWHERE) {
            // The reason is sent as the enum name in lower case (PERMISSION_DENIED becomes
            // permission_denied), and the reply is ignored.
            api.request("call_end", "POST", mapOf("call_id" to "$callId", "reason" to reason.name.lowercase(Locale.ROOT))) { _, _, _ -> }
        }
        // A new generation makes every pending reply, poll, tick and SDP callback of this call
        // stale.
        val generation = coordinator.invalidate(SILNativeSessionStore.shared().captureAuthorizationEpoch())
        failed = null
        // A cleared call disappears at once with a toast. Otherwise the final status stays up for
        // CLOSE_DELAY_MS, and the removal is skipped if the generation has moved on by then.
        if (clear) {
            peerKey = ""
            removeView()
            Toast.makeText(activity, reasonText(reason), Toast.LENGTH_LONG).show()
        } else {
            main.postDelayed({ if (coordinator.generation() == generation) removeView() }, CLOSE_DELAY_MS)
        }
    }

    /**
     * User-facing text for each ending reason, shown in the overlay and in the toast.
     */
    private fun reasonText(reason: SILCallTerminalReason): String = when (reason) {
        SILCallTerminalReason.ENDED -> "انتهت المكالمة"
        SILCallTerminalReason.REJECTED -> "رُفضت المكالمة"
        SILCallTerminalReason.MISSED -> "مكالمة فائتة"
        SILCallTerminalReason.CANCELLED -> "أُلغيت المكالمة"
        SILCallTerminalReason.ANSWERED_ELSEWHERE -> "أُجيبت المكالمة على جهاز آخر"
        SILCallTerminalReason.AUTH_EXPIRED -> "انتهت الجلسة وأُنهيت المكالمة"
        SILCallTerminalReason.PERMISSION_DENIED -> "المكالمة تحتاج إذن الميكروفون، والكاميرا للفيديو"
        SILCallTerminalReason.BACKGROUNDED -> "انتهت المكالمة عند مغادرة التطبيق"
        SILCallTerminalReason.BLOCKED -> "لا يمكن الاتصال في هذه المحادثة"
        SILCallTerminalReason.FAILED -> "تعذر الاتصال"
    }

    private fun removeView() {
        // A second call finds view null and returns at once, because view is cleared before the
        // release.
        val shown = view ?: return
        view = null
        shown.remoteVideo.release(); shown.localVideo.release()
        (shown.parent as? ViewGroup)?.removeView(shown)
    }

    /** The duration each second, and the measured quality every fifth, while the call is connected. */
    private fun tick(generation: Long) {
        // Stops when the generation changes or when closeMedia resets connectedAt to 0.
        if (coordinator.generation() != generation || connectedAt == 0L) return
        // For example, 125 s after connecting shows 02:05.
        val seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000
        view?.setDuration(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60))
        // Stats are read every fifth second and only while ACTIVE; the round-trip time comes from
        // the succeeded candidate pair.
        if (seconds % 5 == 0L && coordinator.phase() == SILCallPhase.ACTIVE) peer?.getStats { report ->
            val rtt = report.statsMap.values.firstOrNull { it.type == "candidate-pair" && it.members["state"] == "succeeded" }?.members?.get("currentRoundTripTime") as? Double
            main.post {
                // Below 0.15 s is good, below 0.4 s medium, anything else poor, so 0.2 s is
                // medium; with no succeeded pair the quality is unknown. The result is dropped if
                // the call changed meanwhile.
                if (coordinator.generation() == generation) view?.setStatus("متصل", when { rtt == null -> "unknown"; rtt < 0.15 -> "good"; rtt < 0.4 -> "medium"; else -> "poor" })
            }
        }
        // Re-posts itself every second, and removeCallbacksAndMessages on ON_DESTROY ends the
        // loop.
        main.postDelayed({ tick(generation) }, 1000L)
    }

    /**
     * Asks the server for TURN credentials; the answer comes back through MainActivity.handleNativeTurn under this call's
     * generation as token. firstAt is when this call's first TURN request went out.
     */
    private fun requestTurn(firstAt: Long, csrfRetried: Boolean) {
        // Captured so the answer can be matched to this call; the callback also gets the send time
        // and firstAt.
        val generation = coordinator.generation()
        api.request("call_turn", "POST", emptyMap(), MainActivityNativeCallback(activity, generation, SystemClock.elapsedRealtime(), firstAt, MainActivity.NativeTurnCallback { payload, error, status ->
            val id = coordinator.identity()
            // After a failure, the screen's retry starts a fresh TURN attempt with a new firstAt.
            // The coordinator's CSRF retry keeps firstAt and is offered only once, because it
            // passes csrfRetried true.
            if (error != null || payload == null) {
                failed = { requestTurn(SystemClock.elapsedRealtime(), false) }
                perform(coordinator.httpFailure(id.authorizationEpoch, generation, id.callId, status, !csrfRetried), error.orEmpty()) { requestTurn(firstAt, true) }
                return@NativeTurnCallback
            }
            // A missing ice_servers array gives an empty list.
            iceServers = iceServers(payload.optJSONArray("ice_servers") ?: JSONArray())
            // The callee moves to answering and the caller to starting, and the screen is redrawn
            // only if the coordinator took the change.
            if (coordinator.changePhase(if (incoming) SILCallPhase.ANSWERING else SILCallPhase.STARTING)) render(null, "")
            if (incoming) request("call_answer", mapOf("call_id" to "${id.callId}")) { started(it.optJSONObject("call")) }
            else request("call_start", mapOf("scope" to "direct", "to" to peerKey, "kind" to if (video) "video" else "audio", "start_token" to id.startToken)) { started(it.optJSONObject("call")) }
        }))
    }

    /**
     * Entries that are not objects are skipped, missing urls give a server with no URLs, and
     * username and credential default to empty strings.
     */
    private fun iceServers(list: JSONArray): List<PeerConnection.IceServer> = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { server ->
        val urls = server.optJSONArray("urls") ?: JSONArray()
        PeerConnection.IceServer.builder((0 until urls.length()).map { urls.optString(it) })
            .setUsername(server.optString("username")).setPassword(server.optString("credential")).createIceServer()
    }

    /** One call action on the server for the current call; a failure goes to the coordinator, a stale answer is dropped. */
    private fun request(action: String, fields: Map<String, String>, csrfRetried: Boolean = false, done: (JSONObject) -> Unit) {
        // Identity captured at send time, so a reply that arrives after the call ended or the
        // session changed is dropped.
        val id = coordinator.identity()
        api.request(action, "POST", fields) { body, error, status ->
            if (!coordinator.matches(id.authorizationEpoch, id.generation, id.callId)) return@request
            // Success needs both no error and a body.
            if (error == null && body != null) return@request done(body)
            // The screen's retry resends with the CSRF retry available again, while the
            // coordinator's own retry resends once with csrfRetried true.
            failed = { request(action, fields, false, done) }
            perform(coordinator.httpFailure(id.authorizationEpoch, id.generation, id.callId, status, !csrfRetried), error.orEmpty()) { request(action, fields, true, done) }
        }
    }

    /** The server started (or let this device answer) the call; media opens once the call is this device's. */
    private fun started(call: JSONObject?) {
        val id = coordinator.identity()
        // The policy decides from the state and the owned flag whether this device holds the call;
        // a null call passes a null state and no owned flag.
        val owned = SILCallPolicy.acceptsOwnedCall(call?.optString("state"), call?.has("owned") == true, call?.optBoolean("owned") == true)
        // A missing id becomes 0.
        perform(coordinator.serverStarted(id.authorizationEpoch, id.generation, call?.optLong("id", 0L) ?: 0L, owned))
        // Media opens only if the coordinator moved to CONNECTING; any other phase, an ended call
        // included, stops here.
        if (coordinator.phase() != SILCallPhase.CONNECTING) return
        openMedia()
        // The callee waits for the caller's offer, which the poll started when it began ringing
        // delivers.
        if (incoming) return
        // The caller shows ringing, sends its offer and starts polling for the answer and the call
        // state.
        if (coordinator.changePhase(SILCallPhase.OUTGOING_RINGING)) render(null, "")
        offer()
        poll(coordinator.generation())
    }

    /** The calls ringing for the account, asked while signed in and no call is under way. */
    private fun pollIncoming() {
        // The loop ends when the activity is destroyed or the user signs out, and the session
        // listener starts it again at the next sign-in.
        if (destroyed || !SILNativeSessionStore.shared().current().authenticated) { pollingIncoming = false; return }
        // While a call is in progress the loop only waits.
        if (coordinator.phase() != SILCallPhase.IDLE) { main.postDelayed(::pollIncoming, INCOMING_POLL_MS); return }
        // Epoch captured before the request, so a call reported under an earlier session is
        // ignored.
        val epoch = SILNativeSessionStore.shared().captureAuthorizationEpoch()
        api.request("call_incoming", "POST", emptyMap()) { body, _, _ ->
            val call = body?.optJSONObject("call")
            if (call != null && coordinator.phase() == SILCallPhase.IDLE && SILNativeSessionStore.shared().isAuthorizationEpochCurrent(epoch)) {
                val caller = call.optJSONObject("peer") ?: JSONObject()
                // Missing peer fields give an empty key and name, a missing id gives 0, and a
                // missing video flag gives an audio call.
                begin(caller.optString("key"), caller.optString("name"), call.optBoolean("video"), true, call.optLong("id"), SILCallPhase.INCOMING_RINGING)
                poll(coordinator.generation())
            }
            // Rescheduled only after a reply, failed or not, so at most one request is in flight.
            main.postDelayed(::pollIncoming, INCOMING_POLL_MS)
        }
    }

    /** The call's state and the other side's signals, asked every second until the call ends. */
    private fun poll(generation: Long) {
        if (coordinator.generation() != generation) return
        // Asks only for signals newer than signalCursor.
        request("call_state", mapOf("call_id" to "${coordinator.identity().callId}", "after" to "$signalCursor")) { body ->
            val call = body.optJSONObject("call") ?: JSONObject()
            // An end or rejection on the server ends the call here. Answered but not owned means
            // another device took the call. Answered and owned moves a ringing caller to
            // CONNECTING.
            when (val state = call.optString("state")) {
                "ended", "rejected" -> return@request perform(coordinator.end(if (state == "rejected") SILCallTerminalReason.REJECTED else SILCallTerminalReason.ENDED))
                "answered" -> if (!call.optBoolean("owned")) return@request perform(coordinator.end(SILCallTerminalReason.ANSWERED_ELSEWHERE))
                    else if (coordinator.phase() == SILCallPhase.OUTGOING_RINGING && coordinator.changePhase(SILCallPhase.CONNECTING)) render(null, "")
            }
            // Signals are still applied when the state needs no action, and applySignals schedules
            // the next poll.
            applySignals(body.optJSONArray("signals") ?: JSONArray(), 0, generation)
        }
    }

    /** Applies the signals in order; one that fails is fetched again by the next poll while the coordinator allows. */
    private fun applySignals(signals: JSONArray, index: Int, generation: Long) {
        // Recursive over the array, so each signal, asynchronous SDP steps included, finishes
        // before the next one starts.
        if (coordinator.generation() != generation) return
        val signal = signals.optJSONObject(index)
        // At the end of the array, or while no peer exists yet, the next poll is scheduled;
        // unapplied signals come back then because the cursor has not moved.
        if (signal == null || peer == null) { main.postDelayed({ poll(generation) }, CALL_POLL_MS); return }
        applySignal(signal) { applied ->
            val decision = coordinator.remoteSignalResult(applied)
            when {
                // The cursor advances only past applied signals.
                applied -> { signalCursor = signal.optLong("id"); applySignals(signals, index + 1, generation) }
                // A failed signal leaves the cursor before it, so the next poll fetches it again.
                decision.retry -> main.postDelayed({ poll(generation) }, CALL_POLL_MS)
                else -> perform(coordinator.end(SILCallTerminalReason.FAILED))
            }
        }
    }

    /**
     * Calls done exactly once per signal, on every branch and at every step.
     */
    private fun applySignal(signal: JSONObject, done: (Boolean) -> Unit) {
        val connection = peer ?: return done(false)
        val payload = signal.optString("payload")
        // Unknown kinds count as applied, so the cursor moves past them.
        when (signal.optString("kind")) {
            "offer" -> connection.setRemoteDescription(sdp({ done(false) }) {
                connection.createAnswer(sdp({ done(false) }) { answer ->
                    connection.setLocalDescription(sdp({ done(false) }) {
                        sendSignal("answer", answer!!.description) { sent -> if (!sent) perform(coordinator.end(SILCallTerminalReason.FAILED)) }
                        done(true)
                    }, answer)
                }, MediaConstraints())
            }, SessionDescription(SessionDescription.Type.OFFER, payload))
            "answer" -> connection.setRemoteDescription(sdp({ done(false) }) { done(true) }, SessionDescription(SessionDescription.Type.ANSWER, payload))
            "candidate" -> {
                // A payload that is not JSON becomes an empty object, which gives an empty mid and
                // candidate and index 0; addIceCandidate's result decides whether the signal
                // counts as applied.
                val candidate = try { JSONObject(payload) } catch (_: Exception) { JSONObject() }
                done(connection.addIceCandidate(IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate"))))
            }
            else -> done(true)
        }
    }

    /** The caller's offer; a failure is offered again while the coordinator allows, then ends the call. */
    private fun offer() {
        val connection = peer ?: return
        // Shared by every failing step; the delay grows with the attempt number, so attempt 2
        // waits 2000 ms.
        val failedOffer: () -> Unit = {
            val decision = coordinator.offerResult(false)
            if (decision.retry) main.postDelayed(::offer, 1000L * decision.attempt) else perform(coordinator.end(SILCallTerminalReason.FAILED))
        }
        // createOffer, then setLocalDescription with that description, then the SDP goes to the
        // server; success is reported to the coordinator only after the send.
        connection.createOffer(sdp(failedOffer) { description ->
            connection.setLocalDescription(sdp(failedOffer) {
                sendSignal("offer", description!!.description) { sent -> if (sent) coordinator.offerResult(true) else failedOffer() }
            }, description)
        }, MediaConstraints())
    }

    /** Sends one signal to the other side through the server, once more if the first send fails. */
    private fun sendSignal(kind: String, payload: String, attempt: Int = 0, done: (Boolean) -> Unit = {}) {
        // Captured so that the retry and the result apply only to the same call.
        val id = coordinator.identity()
        api.request("call_signal", "POST", mapOf("call_id" to "${id.callId}", "kind" to kind, "payload" to payload)) { _, error, _ ->
            if (!coordinator.matches(id.authorizationEpoch, id.generation, id.callId)) return@request
            when {
                error == null -> done(true)
                // The first retry asks with attempt 1, and the coordinator decides whether it is
                // allowed.
                coordinator.mayRetryOutboundSignal(attempt + 1) -> sendSignal(kind, payload, attempt + 1, done)
                else -> done(false)
            }
        }
    }

    /** Hands each outcome of an SDP step to the main thread while the call that asked is still current. */
    private fun sdp(failure: () -> Unit, success: (SessionDescription?) -> Unit): SdpObserver {
        // Generation read when the observer is made, so a result that belongs to an earlier call
        // is dropped.
        val generation = coordinator.generation()
        fun post(block: () -> Unit) { main.post { if (coordinator.generation() == generation) block() } }
        return object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = post { success(description) }
            /**
             * Set steps have no description, so success gets null; only create steps pass one.
             */
            override fun onSetSuccess() = post { success(null) }
            override fun onCreateFailure(error: String?) = post(failure)
            override fun onSetFailure(error: String?) = post(failure)
        }
    }

    /** The peer connection through the server's TURN relay, with the microphone and, for video, the front camera. */
    private fun openMedia() {
        // Without the shared EGL context, which exists only once a view has been made, no media
        // opens.
        val shared = (egl ?: return).eglBaseContext
        // The factory is built afresh for each call and disposed in closeMedia.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.applicationContext).createInitializationOptions())
        val made = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(shared, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(shared))
            .createPeerConnectionFactory().also { factory = it }
        // RELAY restricts ICE to relay candidates, so media goes only through the TURN servers
        // from requestTurn.
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply { iceTransportsType = PeerConnection.IceTransportsType.RELAY }
        // The observer is bound to the identity at this moment; if no connection can be made, the
        // call ends as FAILED.
        val connection = made.createPeerConnection(configuration, observer(coordinator.identity())) ?: return perform(coordinator.end(SILCallTerminalReason.FAILED))
        peer = connection
        // Communication mode for the call; closeMedia restores normal mode.
        audio().mode = AudioManager.MODE_IN_COMMUNICATION
        audioSource = made.createAudioSource(MediaConstraints())
        audioTrack = made.createAudioTrack("sil-audio", audioSource).also { connection.addTrack(it, listOf("sil")) }
        // An audio call stops here.
        if (!video) return
        val cameras = Camera2Enumerator(activity)
        // The front camera is preferred, then the first camera; with none, the video call goes on
        // with audio only.
        val camera = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull() ?: return
        val source = made.createVideoSource(false).also { videoSource = it }
        textures = SurfaceTextureHelper.create("sil-camera", shared)
        capturer = cameras.createCapturer(camera, null).also {
            it.initialize(textures, activity, source.capturerObserver)
            // Capture is asked at 1280 by 720 and 30 frames per second.
            it.startCapture(1280, 720, 30)
        }
        videoTrack = made.createVideoTrack("sil-video", source).also { track ->
            view?.let { track.addSink(it.localVideo); it.showLocalVideo(true) }
            connection.addTrack(track, listOf("sil"))
        }
    }

    /**
     * Connection callbacks are posted to the main handler and dropped once the call's generation
     * has changed.
     */
    private fun observer(id: SILCallIdentity) = object : PeerConnection.Observer {
        private fun post(block: () -> Unit) { main.post { if (coordinator.generation() == id.generation) block() } }
        override fun onIceCandidate(candidate: IceCandidate) = post {
            // Each local candidate is sent as JSON with sdpMid, sdpMLineIndex and candidate, the
            // same fields that applySignal reads back.
            sendSignal("candidate", JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp).toString())
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = post {
            // The state goes as its lower-case name (CONNECTED becomes connected), and the
            // coordinator returns the next command.
            perform(coordinator.peer(id.authorizationEpoch, id.generation, id.callId, newState.name.lowercase(Locale.ROOT)))
        }
        override fun onTrack(transceiver: RtpTransceiver) = post {
            // Only remote video is attached to a view; other tracks are ignored.
            val track = transceiver.receiver.track() as? VideoTrack ?: return@post
            view?.let { track.addSink(it.remoteVideo); it.showRemoteVideo(true) }
        }
        // The remaining events are not used.
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * Also stops the duration tick, and disposes the connection first, then the sources and
     * capturer, with the factory last.
     */
    private fun closeMedia() {
        connectedAt = 0L
        iceServers = emptyList()
        peer?.dispose()
        audioSource?.dispose()
        // Any exception from stopCapture is swallowed, so disposal continues.
        capturer?.let { runCatching { it.stopCapture() }; it.dispose() }
        videoSource?.dispose()
        textures?.dispose()
        factory?.dispose()
        // Audio mode is restored only when a peer existed, since openMedia changes it only after
        // making one.
        if (peer != null) { audio().mode = AudioManager.MODE_NORMAL; audio().isSpeakerphoneOn = false }
        // Everything is nulled, so a second call does nothing beyond hiding the video views.
        peer = null; audioSource = null; audioTrack = null; capturer = null; videoSource = null; textures = null; videoTrack = null; factory = null
        view?.showLocalVideo(false)
        view?.showRemoteVideo(false)
    }

    private fun audio(): AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private companion object {
        /**
         * Incoming calls are polled every 3 s and a call's state every 1 s, and the final status
         * stays 2 s before the view goes.
         */
        const val INCOMING_POLL_MS = 3000L
        const val CALL_POLL_MS = 1000L
        const val CLOSE_DELAY_MS = 2000L
    }
}
