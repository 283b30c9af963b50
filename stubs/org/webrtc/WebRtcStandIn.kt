/*
 * Imitates the org.webrtc calls the app makes so they can run under Robolectric: the factories,
 * sources, renderers and capturers accept their arguments and do nothing. PeerConnection keeps a
 * static registry keyed by ufrag, so that two instances can exchange SDP and connect to each
 * other.
 */
package org.webrtc

/*
 * Stand-in for the org.webrtc classes the app calls (the served WebRTC AAR's native engine can't load under
 * Robolectric). Compiled with the tests, these classes come before the AAR's on the test class path. There is no media:
 * two peer connections in this JVM find each other through the ice-ufrag of the SDP they exchange, and both report
 * CONNECTING then CONNECTED once each holds its local and remote description and a candidate from the other. A remote
 * description's tracks are handed to onTrack as new tracks of the same kind and id.
 */

import android.content.Context
import android.view.SurfaceView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

interface EglBase {
    interface Context

    fun getEglBaseContext(): Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            private val context = object : Context {}
            override fun getEglBaseContext(): Context = context
            override fun release() = Unit
        }
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
}

interface VideoSink

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) = Unit
    fun release() = Unit
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun setMirror(mirror: Boolean) = Unit
    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

class MediaConstraints

open class MediaSource {
    fun dispose() = Unit
}

interface CapturerObserver

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    private val observer = object : CapturerObserver {}
    fun getCapturerObserver(): CapturerObserver = observer
}

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    fun addSink(sink: VideoSink) = Unit
}

class RtpSender
class RtpReceiver(private val track: MediaStreamTrack) { fun track(): MediaStreamTrack = track }
class RtpTransceiver(private val receiver: RtpReceiver) { fun getReceiver(): RtpReceiver = receiver }

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

/** One front camera that captures nothing. */
class Camera2Enumerator(context: Context) {
    fun getDeviceNames(): Array<String> = arrayOf("front")
    fun isFrontFacing(deviceName: String): Boolean = deviceName == "front"
    fun createCapturer(deviceName: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = object : CameraVideoCapturer {
        override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) = Unit
        override fun startCapture(width: Int, height: Int, framerate: Int) = Unit
        override fun stopCapture() = Unit
        override fun dispose() = Unit
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class RTCStats(private val type: String, private val members: Map<String, Any>) {
    fun getType(): String = type
    fun getMembers(): Map<String, Any> = members
}

class RTCStatsReport(private val stats: Map<String, RTCStats>) { fun getStatsMap(): Map<String, RTCStats> = stats }

interface RTCStatsCollectorCallback { fun onStatsDelivered(report: RTCStatsReport) }

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() { fun createInitializationOptions(): InitializationOptions = InitializationOptions() }

        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    private val ids = AtomicLong()

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        PeerConnection(configuration, observer)
    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource()
    /**
     * The track id gets a counter suffix, so "a" becomes, for example, "a-1", whereas WebRTC keeps
     * the id it is given; the same holds for createVideoTrack.
     */
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack("$id-${ids.incrementAndGet()}")
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack("$id-${ids.incrementAndGet()}")
    fun dispose() = Unit

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class PeerConnection internal constructor(private val configuration: RTCConfiguration, private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onTrack(transceiver: RtpTransceiver) = Unit
    }

    class IceServer private constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
    }

    private val ufrag = "standin${next.incrementAndGet()}"
    private val tracks = mutableListOf<MediaStreamTrack>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteUfrag = ""
    private var heard = false
    private var state = PeerConnectionState.NEW

    init { open[ufrag] = this }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender { tracks += track; return RtpSender() }

    /**
     * The observer is called synchronously on the calling thread, whereas WebRTC reports SDP
     * results asynchronously on its signaling thread; the set and getStats calls below also answer
     * synchronously.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remote == null) observer.onCreateFailure("no remote offer") else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        local = description
        observer.onSetSuccess()
        val type = if (configuration.iceTransportsType == IceTransportsType.RELAY) "relay" else "host"
        // Exactly one candidate is emitted, synchronously and after onSetSuccess, instead of being
        // gathered over time as in WebRTC.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 $ufrag.invalid 9 typ $type"))
        connect()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        val peer = Regex("a=ice-ufrag:(\\S+)").find(description.description)?.groupValues?.get(1)
        if (peer == null || open[peer] == null) return observer.onSetFailure("no peer for this description")
        remote = description
        remoteUfrag = peer
        observer.onSetSuccess()
        Regex("m=(audio|video) [^\\r]*\\r\\na=msid:\\S+ (\\S+)").findAll(description.description).forEach {
            val (kind, id) = it.destructured
            this.observer.onTrack(RtpTransceiver(RtpReceiver(if (kind == "video") VideoTrack(id) else AudioTrack(id))))
        }
        connect()
    }

    /** A candidate counts when it names the peer of the remote description. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || !candidate.sdp.contains(" $remoteUfrag.invalid ")) return false
        heard = true
        connect()
        return true
    }

    /**
     * This call is ignored here, whereas in WebRTC it makes the next offer restart ICE.
     */
    fun restartIce() = Unit

    fun getStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(RTCStatsReport(
        if (state != PeerConnectionState.CONNECTED) emptyMap()
        else mapOf("pair" to RTCStats("candidate-pair", mapOf("state" to "succeeded", "currentRoundTripTime" to 0.0)))))

    fun dispose() {
        state = PeerConnectionState.CLOSED
        open.remove(ufrag)
    }

    private fun sdp(): String = "v=0\r\no=- ${ufrag.removePrefix("standin")} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:$ufrag\r\n" +
        tracks.joinToString("") { "m=${it.kind()} 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:sil ${it.id()}\r\n" }

    private fun ready() = local != null && remote != null && heard

    /** Both ends move to CONNECTED together, once each is ready and names the other. */
    private fun connect() {
        val peer = open[remoteUfrag] ?: return
        if (state != PeerConnectionState.NEW || !ready() || !peer.ready() || peer.remoteUfrag != ufrag || peer.state != PeerConnectionState.NEW) return
        for (step in listOf(PeerConnectionState.CONNECTING, PeerConnectionState.CONNECTED)) {
            state = step; observer.onConnectionChange(step)
            peer.state = step; peer.observer.onConnectionChange(step)
        }
    }

    private companion object {
        val next = AtomicLong()
        val open = ConcurrentHashMap<String, PeerConnection>()
    }
}
