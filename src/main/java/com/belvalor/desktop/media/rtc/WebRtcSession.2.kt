/*
 * Manages a desktop client's WebRTC media over one shared PeerConnectionFactory, built in init
 * from an audio device module and audio processing when each can be opened. It drives several
 * independent connections: a send-only microphone publisher, receive-only audio connections keyed
 * by peer id, a send-only screen share, a receive-only video connection, and a two-way call
 * connection configured with ICE servers. Most start methods close that connection's previous
 * resources, create a connection whose observer completes a deferred when ICE gathering finishes,
 * add a transceiver and return an offer SDP; the caller then passes the remote answer to the
 * matching apply method. Native callbacks are turned into suspending calls by resuming a
 * continuation, and mute and volume fields are shared across every received audio track.
 */
package com.belvalor.desktop.media.rtc

import com.belvalor.shared.data.network.IceServerDto
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCStatsCollectorCallback
import dev.onvoid.webrtc.RTCStatsReport
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaStreamTrack
import dev.onvoid.webrtc.media.MediaType
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioProcessing
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The settings give the input and output device choices and the noise preset; they are read only
 * in init, and later device or preset changes go through applyAudioDevices and
 * setAudioProcessingConfig.
 */
class WebRtcSession(private val settings: AudioChoice) {

    constructor() : this(AudioChoice())

    /**
     * Null only when neither the real nor the headless module could be created; the factory then
     * falls back to its default constructor.
     */
    private val audioDeviceModule: AudioDeviceModuleBase?
    private val audioProcessing: AudioProcessing?
    private var audioProcessingConfig = AudioProcessingPresets.normalize(settings.noise)
    private val factory: PeerConnectionFactory

    init {
        // A device that cannot be set is ignored by the inner runCatching, so a bad choice keeps
        // the module; when no device matches, no device is set at all.
        audioDeviceModule = runCatching {
            AudioDeviceModule().apply {
                AudioDevices.findCaptureDevice(settings.input)?.let { runCatching { setRecordingDevice(it) } }
                AudioDevices.findRenderDevice(settings.output)?.let { runCatching { setPlayoutDevice(it) } }
            }
        }.getOrElse {
            // No audio device to open (no sound card): the headless module stands in for one.
            runCatching { HeadlessAudioDeviceModule() }.getOrNull()
        }

        audioProcessing = runCatching {
            AudioProcessing().apply {
                applyConfig(AudioProcessingPresets.buildConfig(AudioProcessingPresets.normalize(settings.noise)))
            }
        }.getOrNull()

        // Four cases pick the factory constructor from whichever of the device module and
        // processing exist, so a failure of either still yields a factory.
        factory = when {
            audioDeviceModule != null && audioProcessing != null -> {
                PeerConnectionFactory(audioDeviceModule, audioProcessing)
            }
            audioDeviceModule != null -> {
                PeerConnectionFactory(audioDeviceModule)
            }
            audioProcessing != null -> {
                PeerConnectionFactory(audioProcessing)
            }
            else -> PeerConnectionFactory()
        }
    }

    /**
     * Stores the normalized preset and applies it to the processing module, ignoring failures;
     * sources already created keep the noiseSuppression flag they were built with.
     */
    fun setAudioProcessingConfig(config: String) {
        audioProcessingConfig = AudioProcessingPresets.normalize(config)
        runCatching {
            audioProcessing?.applyConfig(AudioProcessingPresets.buildConfig(audioProcessingConfig))
        }
    }

    /**
     * Every connection shares one transport for all media and requires RTCP muxing; no ICE servers
     * are set here, only connect adds them.
     */
    private fun createRtcConfiguration(): RTCConfiguration =
        RTCConfiguration().apply {
            bundlePolicy = RTCBundlePolicy.MAX_BUNDLE
            rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE
        }

    private var audioSource: AudioTrackSource? = null
    private var micTrack: AudioTrack? = null
    private var publisherConnection: RTCPeerConnection? = null

    /**
     * Both maps keep insertion order; remoteAudioTracks is touched under its own lock because
     * registerRemoteAudio runs from connection observer callbacks.
     */
    private val peerConnections = LinkedHashMap<String, RTCPeerConnection>()
    private val remoteAudioTracks = LinkedHashMap<String, AudioTrack>()
    /**
     * Playback mute only, read by the AudioTrack.setVolume extension; the microphone is muted
     * separately through setLocalAudioMuted.
     */
    private var muted = false

    /**
     * Replaces any previous publisher and loopback pair, then returns the offer SDP for a
     * send-only microphone connection, or null when the connection or offer fails.
     */
    suspend fun startAudioSession(): String? {
        releaseAudioResources()
        val done = CompletableDeferred<Unit>()
        val pc = factory.createPeerConnection(createRtcConfiguration(), createConnectionObserver(done))
            ?: return null

        val options = AudioOptions().apply {
            echoCancellation = true
            noiseSuppression = audioProcessingConfig != "off"
            autoGainControl = true
            highpassFilter = true
        }
        val source = factory.createAudioSource(options)
        val track = factory.createAudioTrack("mic", source)

        val init = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.SEND_ONLY }
        pc.addTransceiver(track, init)

        audioSource = source
        micTrack = track
        publisherConnection = pc

        // A failed loopback negotiation is ignored so the publisher offer is still produced.
        runCatching { negotiateLocalAudio(track) }

        return createOffer(pc, done)
    }

    // Sends the microphone track through a local pair of connected peers; the receiving side is silenced.
    private suspend fun negotiateLocalAudio(track: AudioTrack) {
        // Drops any earlier pair first; an early return leaves the new pair in the fields, where
        // the next call or releaseAudioResources closes it.
        closeLoopbackConnections()
        val doneA = CompletableDeferred<Unit>()
        val doneB = CompletableDeferred<Unit>()
        val local = factory.createPeerConnection(RTCConfiguration(), createConnectionObserver(doneA))
            ?: return
        val remote = factory.createPeerConnection(
            RTCConfiguration(),
            createConnectionObserver(doneB) { transceiver -> silenceReceiver(transceiver) },
        ) ?: return
        loopbackLocal = local
        loopbackRemote = remote

        val init = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.SEND_ONLY }
        local.addTransceiver(track, init)

        val offer = createOffer(local, doneA) ?: return
        // remoteIsLocal = false makes setSessionDescription call setRemoteDescription, so the
        // remote side receives the offer.
        if (!setSessionDescription(remote, RTCSdpType.OFFER, offer, remoteIsLocal = false)) return

        val answer = suspendCancellableCoroutine<RTCSessionDescription?> { cont ->
            remote.createAnswer(RTCAnswerOptions(), RemoteDescriptionCallback(cont))
        } ?: return
        // The answer becomes the remote side's local description here, which starts its ICE
        // gathering.
        if (!setSessionDescription(remote, RTCSdpType.ANSWER, answer.sdp, remoteIsLocal = true)) return
        // Waiting up to 2.5 s for gathering lets remote.localDescription carry the candidates
        // gathered so far before it is handed back as the final answer.
        withTimeoutOrNull(2500) { doneB.await() }
        val finalAnswer = remote.localDescription?.sdp ?: return
        setSessionDescription(local, RTCSdpType.ANSWER, finalAnswer, remoteIsLocal = false)
    }

    /**
     * Applies the description as local when remoteIsLocal is true and as remote otherwise,
     * resuming with true or false from the observer.
     */
    private suspend fun setSessionDescription(
        connection: RTCPeerConnection,
        type: RTCSdpType,
        sdp: String,
        remoteIsLocal: Boolean,
    ): Boolean = suspendCancellableCoroutine { cont ->
        val description = RTCSessionDescription(type, sdp)
        val observer = SetAnswerCallback(cont)
        if (remoteIsLocal) {
            connection.setLocalDescription(description, observer)
        } else {
            connection.setRemoteDescription(description, observer)
        }
    }

    private var loopbackLocal: RTCPeerConnection? = null
    private var loopbackRemote: RTCPeerConnection? = null

    /**
     * Close errors are swallowed and both fields are cleared either way.
     */
    private fun closeLoopbackConnections() {
        loopbackLocal?.let { runCatching { it.close() } }
        loopbackRemote?.let { runCatching { it.close() } }
        loopbackLocal = null
        loopbackRemote = null
    }

    /**
     * False when startAudioSession has not produced a publisher or it was released.
     */
    suspend fun applyRemoteAnswer(sdp: String): Boolean {
        val pc = publisherConnection ?: return false
        return setRemoteAnswer(pc, sdp)
    }

    /**
     * False for a peer id without a connection from createRemoteAudioOffer.
     */
    suspend fun applyRemoteAnswerFor(peerId: String, sdp: String): Boolean {
        val pc = peerConnections[peerId] ?: return false
        return setRemoteAnswer(pc, sdp)
    }

    private suspend fun setRemoteAnswer(pc: RTCPeerConnection, sdp: String): Boolean =
        suspendCancellableCoroutine { cont ->
            pc.setRemoteDescription(
                RTCSessionDescription(RTCSdpType.ANSWER, sdp),
                SetDescriptionCallback(cont),
            )
        }

    /**
     * Returns a copy, so later adds or removals do not change a set the caller holds.
     */
    fun getPeerIds(): Set<String> = peerConnections.keys.toSet()

    /**
     * Only enables or disables the microphone track; the muted field and remote playback are
     * untouched.
     */
    fun setLocalAudioMuted(muted: Boolean) {
        micTrack?.setEnabled(!muted)
    }

    /**
     * Re-applies each remote track's volume, which through the extension sets enabled to !muted &&
     * volume > 0; for example unmuting a peer whose override is 0.0 leaves its track disabled.
     */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        synchronized(remoteAudioTracks) {
            remoteAudioTracks.forEach { (peerId, track) ->
                runCatching { track.setVolume(peerVolumes[peerId] ?: masterVolume) }
            }
        }
        monitorTrack?.let {
            runCatching {
                it.setEnabled(!muted)
                it.setVolume(if (muted) 0.0 else masterVolume)
            }
        }
    }

    /**
     * Keys are copied to a list because removePeer changes the map during the loop; then the call,
     * publisher, screen share and video receiver are closed in that order.
     */
    fun closeAll() {
        peerConnections.keys.toList().forEach { removePeer(it) }
        closeCall()
        releaseAudioResources()
        stopScreenShare()
        closeVideoReceiver()
    }

    /**
     * Also forgets the peer's volume override, so a later connection for the same id starts at the
     * master volume.
     */
    fun removePeer(peerId: String) {
        peerVolumes.remove(peerId)
        synchronized(remoteAudioTracks) { remoteAudioTracks.remove(peerId) }
        peerConnections.remove(peerId)?.let { runCatching { it.close() } }
    }

    /**
     * Replaces any connection for this peer with a receive-only one whose incoming audio track is
     * registered under peerId; it is stored before the offer so applyRemoteAnswerFor can find it.
     */
    suspend fun createRemoteAudioOffer(peerId: String): String? {
        removePeer(peerId)
        val done = CompletableDeferred<Unit>()
        val pc = factory.createPeerConnection(
            createRtcConfiguration(),
            createConnectionObserver(done) { transceiver -> registerRemoteAudio(peerId, transceiver) },
        ) ?: return null

        val init = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.RECV_ONLY }
        // The idle track fills the transceiver, since nothing is sent on it.
        pc.addTransceiver(idleTrack(MediaType.AUDIO), init)
        peerConnections[peerId] = pc

        return createOffer(pc, done)
    }


    private var screenConnection: RTCPeerConnection? = null
    private var screenSource: VideoDesktopSource? = null
    private var screenTrack: VideoTrack? = null

    private var videoReceiverConnection: RTCPeerConnection? = null

    /**
     * Read inside the sink lambda on every frame, so a new value from setVideoSink is seen without
     * a lock.
     */
    @Volatile
    private var videoSink: ((VideoFrame) -> Unit)? = null

    fun setVideoSink(sink: ((VideoFrame) -> Unit)?) { videoSink = sink }

    /**
     * Returns the offer for a send-only screen connection, or null; if the desktop source cannot
     * start, the fresh connection is closed before returning. The answer goes to
     * applyScreenAnswer.
     */
    suspend fun startScreenShare(screen: ScreenChoice, quality: ScreenQuality): String? {
        stopScreenShare()
        val done = CompletableDeferred<Unit>()
        val pc = factory.createPeerConnection(createRtcConfiguration(), createConnectionObserver(done))
            ?: return null
        val desktopSource = runCatching {
            VideoDesktopSource().apply {
                setSourceId(screen.id, screen.window)
                setFrameRate(quality.fps)
                setMaxFrameSize(quality.width, quality.height)
                start()
            }
        }.getOrNull()
            ?: run { pc.close(); return null }
        val track = factory.createVideoTrack("screen", desktopSource)
        val init = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.SEND_ONLY }
        pc.addTransceiver(track, init)
        screenConnection = pc
        screenSource = desktopSource
        screenTrack = track
        return createOffer(pc, done)
    }

    suspend fun applyScreenAnswer(sdp: String): Boolean {
        val pc = screenConnection ?: return false
        return setRemoteAnswer(pc, sdp)
    }

    /**
     * Sets the sink used by the call connection's PeerObserver, separate from videoSink, which
     * feeds the receiver from createVideoReceiveOffer.
     */
    fun setScreenSink(sink: ((VideoFrame) -> Unit)?) { videoFrameSink = sink }

    fun getScreenSink(): ((VideoFrame) -> Unit)? = videoFrameSink

    /**
     * Replaces the previous receiver with a receive-only video connection whose incoming frames go
     * to videoSink; the answer goes to applyVideoAnswer.
     */
    suspend fun createVideoReceiveOffer(): String? {
        closeVideoReceiver()
        val done = CompletableDeferred<Unit>()
        val pc = factory.createPeerConnection(
            createRtcConfiguration(),
            createConnectionObserver(done) { transceiver -> attachVideoSink(transceiver) },
        ) ?: return null
        val init = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.RECV_ONLY }
        pc.addTransceiver(idleTrack(MediaType.VIDEO), init)
        videoReceiverConnection = pc
        return createOffer(pc, done)
    }

    suspend fun applyVideoAnswer(sdp: String): Boolean {
        val pc = videoReceiverConnection ?: return false
        return setRemoteAnswer(pc, sdp)
    }

    /**
     * Closes the connection, disposes the track, then stops and disposes the source, each step
     * ignoring its own failure.
     */
    fun stopScreenShare() {
        screenConnection?.let { runCatching { it.close() } }
        screenConnection = null
        screenTrack?.let { runCatching { it.dispose() } }
        screenTrack = null
        screenSource?.let { runCatching { it.stop() }; runCatching { it.dispose() } }
        screenSource = null
    }

    fun closeVideoReceiver() {
        videoReceiverConnection?.let { runCatching { it.close() } }
        videoReceiverConnection = null
    }

    /**
     * The call connection created by connect; monitorTrack is the audio track it receives.
     */
    private var remoteConnection: RTCPeerConnection? = null
    private var monitorTrack: AudioTrack? = null

    /**
     * Kept in 0.0..2.0 by setMasterVolume; peers without an entry in peerVolumes use it.
     */
    private var masterVolume: Double = 1.0
    private val peerVolumes = LinkedHashMap<String, Double>()

    /**
     * The call's video transceiver, set once by createAnswerSdp or startAudioOfferSdp, whose
     * sender replaceScreenSource reuses.
     */
    private var screenTransceiver: RTCRtpTransceiver? = null

    @Volatile
    private var videoFrameSink: ((VideoFrame) -> Unit)? = null

    /**
     * Closes any previous call and publisher, then builds a connection that reports candidates and
     * ICE state to the callbacks and sends the microphone; it returns before any offer or answer,
     * which createAnswerSdp or startAudioOfferSdp provide.
     */
    suspend fun connect(
        servers: List<IceServerDto>,
        onRemoteIceCandidate: (RTCIceCandidate) -> Unit,
        onConnectionState: (RTCIceConnectionState) -> Unit,
    ): Boolean {
        closeCall()
        releaseAudioResources()

        val configuration = createRtcConfiguration().apply {
            // Servers with no urls are skipped, and username and password are set only when
            // present.
            iceServers = servers.filter { it.urls.isNotEmpty() }.map { dto ->
                RTCIceServer().apply {
                    urls = dto.urls
                    dto.username?.let { username = it }
                    dto.credential?.let { password = it }
                }
            }
        }
        val pc = factory.createPeerConnection(
            configuration,
            PeerObserver(onRemoteIceCandidate, onConnectionState, this@WebRtcSession),
        ) ?: return false

        val options = AudioOptions().apply {
            echoCancellation = true
            noiseSuppression = audioProcessingConfig != "off"
            autoGainControl = true
            highpassFilter = true
        }
        val source = factory.createAudioSource(options)
        val track = factory.createAudioTrack("mic", source)
        pc.addTrack(track, listOf("app-call"))

        audioSource = source
        micTrack = track
        remoteConnection = pc

        // The loopback pair is negotiated for the call's microphone track as well; its failure
        // does not fail connect.
        runCatching { negotiateLocalAudio(track) }

        return true
    }

    fun hasRemoteDescription(): Boolean = remoteConnection?.remoteDescription != null

    /**
     * Applies the remote offer, then returns the local answer SDP, or null at any failed step;
     * candidates are not awaited here but reach the caller through onRemoteIceCandidate.
     */
    suspend fun createAnswerSdp(offerSdp: String): String? {
        val pc = remoteConnection ?: return null
        if (!setSessionDescription(pc, RTCSdpType.OFFER, offerSdp, remoteIsLocal = false)) return null

        // Only the first time: the transceiver whose receiver track is video is switched to
        // SEND_RECV so replaceScreenSource has a sender to use.
        if (screenTransceiver == null) {
            screenTransceiver = runCatching {
                pc.transceivers.firstOrNull { it.receiver?.track is VideoTrack }
                    ?.apply { direction = RTCRtpTransceiverDirection.SEND_RECV }
            }.getOrNull()
        }

        val answer = suspendCancellableCoroutine<RTCSessionDescription?> { cont ->
            pc.createAnswer(RTCAnswerOptions(), OfferCallback(cont))
        } ?: return null
        if (!setSessionDescription(pc, RTCSdpType.ANSWER, answer.sdp, remoteIsLocal = true)) return null
        return answer.sdp
    }

    /** False (the caller keeps the candidate for later) until the call has its remote description. */
    fun addRemoteIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String): Boolean {
        val pc = remoteConnection?.takeIf { it.remoteDescription != null } ?: return false
        // Also false when addIceCandidate throws.
        return runCatching { pc.addIceCandidate(RTCIceCandidate(sdpMid, sdpMLineIndex, candidate)) }.isSuccess
    }

    /**
     * For example, 0.5 on a module ranging 0..255 sets the speaker to 0 + (255 * 0.5).toInt() =
     * 127; values above 1.0 map to the maximum, while tracks still get the unclamped 0.0..2.0
     * value.
     */
    fun setMasterVolume(volume: Double) {
        masterVolume = volume.coerceIn(0.0, 2.0)
        // While muted the monitor track keeps volume 0 and is only updated on unmute.
        if (!muted) {
            runCatching { monitorTrack?.setVolume(masterVolume) }
        }
        audioDeviceModule?.let { module ->
            runCatching {
                val min = module.minSpeakerVolume
                module.speakerVolume = min + ((module.maxSpeakerVolume - min) * masterVolume.coerceAtMost(1.0)).toInt()
            }
        }
        synchronized(remoteAudioTracks) {
            // Peers with their own override keep it; only the rest follow the master volume.
            remoteAudioTracks.forEach { (peerId, track) ->
                if (!peerVolumes.containsKey(peerId)) {
                    runCatching { track.setVolume(masterVolume) }
                }
            }
        }
    }

    /**
     * Looks only at the publisher connection, not the call or peer connections.
     */
    fun isConnected(): Boolean {
        val state = publisherConnection?.iceConnectionState
        return state == RTCIceConnectionState.CONNECTED || state == RTCIceConnectionState.COMPLETED
    }

    /**
     * Closes the loopback pair and publisher and disposes the microphone track; the source
     * reference is cleared.
     */
    private fun releaseAudioResources() {
        closeLoopbackConnections()
        publisherConnection?.let { runCatching { it.close() } }
        publisherConnection = null
        micTrack?.let { runCatching { it.dispose() } }
        micTrack = null
        audioSource = null
    }

    /**
     * Sums totalAudioEnergy from media-source and inbound-rtp stats across the call, publisher and
     * every peer connection; a connection whose stats do not arrive within 1 s adds nothing, and
     * with no connections the result is 0.0.
     */
    suspend fun getAudioLevel(): Double {
        var total = 0.0
        listOfNotNull(remoteConnection, publisherConnection)
            .plus(peerConnections.values)
            .forEach { pc ->
                val report = withTimeoutOrNull(1000) {
                    suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                        pc.getStats(StatsReportCallback(cont))
                    }
                } ?: return@forEach
                report.stats.values.forEach { s ->
                    total += when (s.type) {
                        RTCStatsType.MEDIA_SOURCE,
                        RTCStatsType.INBOUND_RTP,
                        ->
                            (s.attributes["totalAudioEnergy"] as? Number)?.toDouble() ?: 0.0

                        else -> 0.0
                    }
                }
            }
        return total
    }

    /**
     * Screen capture is stopped first so replaceTrack(null) still reaches the sender before the
     * transceiver is forgotten.
     */
    fun closeCall() {
        stopScreenCapture()
        screenTransceiver = null
        remoteConnection?.let { runCatching { it.close() } }
        remoteConnection = null
        monitorTrack = null
    }

    // Creates and applies a local offer, then waits up to 2.5 s for ICE gathering before returning the SDP.
    private suspend fun createOffer(
        connection: RTCPeerConnection,
        done: CompletableDeferred<Unit>,
    ): String? {
        val offer = suspendCancellableCoroutine<RTCSessionDescription?> { cont ->
            connection.createOffer(RTCOfferOptions(), LocalDescriptionCallback(cont))
        } ?: return null
        val set = suspendCancellableCoroutine<Boolean> { cont ->
            connection.setLocalDescription(offer, SetOfferCallback(cont))
        }
        // Null when either creating or applying the offer fails.
        if (!set) return null
        withTimeoutOrNull(2500) { done.await() }
        // Returns the local description rather than the created offer so it includes candidates
        // gathered before completion or the timeout.
        return connection.localDescription?.sdp
    }

    /**
     * Offer path of the call connection: it adds a SEND_RECV video transceiver once so screen
     * capture has a sender, optionally restarts ICE, sets the offer as local and returns it
     * without waiting for gathering; the answer goes to applyAnswer.
     */
    suspend fun startAudioOfferSdp(iceRestart: Boolean): String? {
        val pc = remoteConnection ?: return null
        if (screenTransceiver == null) {
            screenTransceiver = runCatching {
                val init = RTCRtpTransceiverInit().apply {
                    direction = RTCRtpTransceiverDirection.SEND_RECV
                }
                pc.addTransceiver(idleTrack(MediaType.VIDEO), init)
            }.getOrNull()
        }
        val options = RTCOfferOptions().apply { this.iceRestart = iceRestart }
        val offer = suspendCancellableCoroutine<RTCSessionDescription?> { cont ->
            pc.createOffer(options, AnswerCallback(cont))
        } ?: return null
        if (!setSessionDescription(pc, offer.sdpType, offer.sdp, remoteIsLocal = true)) return null
        return offer.sdp
    }

    suspend fun applyAnswer(sdp: String): Boolean {
        val pc = remoteConnection ?: return false
        // remoteIsLocal = false, so the answer becomes the remote description.
        return setSessionDescription(pc, RTCSdpType.ANSWER, sdp, remoteIsLocal = false)
    }

    private var screenCaptureSource: VideoDesktopSource? = null
    private var screenCaptureTrack: VideoTrack? = null

    /**
     * Needs a video transceiver from createAnswerSdp or startAudioOfferSdp, else false; the
     * sender's track is swapped in place, and any exception while starting the source or swapping
     * yields false.
     */
    fun replaceScreenSource(screen: ScreenChoice, quality: ScreenQuality): Boolean {
        val transceiver = screenTransceiver ?: return false
        stopScreenCapture()
        return runCatching {
            val newSource = VideoDesktopSource().apply {
                setSourceId(screen.id, screen.window)
                setFrameRate(quality.fps)
                setMaxFrameSize(quality.width, quality.height)
                start()
            }

            val newTrack = factory.createVideoTrack("screen", newSource)
            transceiver.sender.replaceTrack(newTrack)
            screenCaptureSource = newSource
            screenCaptureTrack = newTrack
            true
        }.getOrDefault(false)
    }

    fun stopScreenCapture() {
        // The sender is emptied before the old track is disposed.
        runCatching { screenTransceiver?.sender?.replaceTrack(null) }
        screenCaptureTrack?.let { runCatching { it.dispose() } }
        screenCaptureTrack = null
        screenCaptureSource?.let { runCatching { it.stop() }; runCatching { it.dispose() } }
        screenCaptureSource = null
    }

    /**
     * The clamped value is stored even before the peer's track exists, and registerRemoteAudio
     * applies it later; through the extension, 0.0 disables the track and any positive value
     * enables it unless muted.
     */
    fun setPeerVolume(peerId: String, volume: Double) {
        val clamped = volume.coerceIn(0.0, 2.0)
        peerVolumes[peerId] = clamped
        synchronized(remoteAudioTracks) {
            remoteAudioTracks[peerId]?.let { track ->
                runCatching { track.setVolume(clamped) }
            }
        }
    }

    /**
     * Gives each peer connection its highest inbound audioLevel, then stores the publisher's
     * highest media-source level under the given peerId, replacing any entry with that key.
     */
    suspend fun getPeerStats(peerId: String): Map<String, Double> {
        return peerId.let { _ ->
            val out = mutableMapOf<String, Double>()
            peerConnections.forEach { (pid, pc) ->
                val level = readStatsLevel(pc, RTCStatsType.INBOUND_RTP)
                out[pid] = level
            }
            publisherConnection?.let { pc ->
                val level = readStatsLevel(pc, RTCStatsType.MEDIA_SOURCE)
                out[peerId] = level
            }
            out
        }
    }

    /**
     * A report not delivered within 500 ms yields 0.0; a stat without a numeric audioLevel counts
     * as 0.0, so the result is the maximum and never below 0.0.
     */
    private suspend fun readStatsLevel(pc: RTCPeerConnection, type: RTCStatsType): Double {
        val report = withTimeoutOrNull(500) {
            suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                pc.getStats(StatsReportCallback(cont))
            }
        } ?: return 0.0
        var max = 0.0
        report.stats.values.filter { it.type == type }.forEach { s ->
            val lvl = (s.attributes["audioLevel"] as? Number)?.toDouble() ?: 0.0
            if (lvl > max) max = lvl
        }
        return max
    }

    /**
     * Closes all connections, then disposes the factory, device module and processing in turn; the
     * session cannot create connections afterwards.
     */
    fun dispose() {
        closeAll()
        runCatching { factory.dispose() }
        runCatching { audioDeviceModule?.dispose() }
        runCatching { audioProcessing?.dispose() }
    }

    /**
     * done completes when gathering reaches COMPLETE, which createOffer and negotiateLocalAudio
     * await; candidates are not forwarded because the returned SDP already carries them, and
     * onTransceiver defaults to doing nothing.
     */
    private fun createConnectionObserver(
        done: CompletableDeferred<Unit>,
        onTransceiver: (RTCRtpTransceiver) -> Unit = {},
    ): PeerConnectionObserver = object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) {}

        override fun onIceGatheringChange(state: RTCIceGatheringState) {
            if (state == RTCIceGatheringState.COMPLETE) done.complete(Unit)
        }

        override fun onTrack(transceiver: RTCRtpTransceiver) {
            onTransceiver(transceiver)
        }
    }

    // webrtc-java 0.14.0 has neither per-track volume nor track-less transceivers: a track plays at the
    // device module's speaker volume and is silenced at zero, and an idle custom source fills a
    // transceiver that has nothing to send yet.
    private fun AudioTrack.setVolume(volume: Double) {
        // Only the sign of volume matters: setVolume(0.3) while not muted enables the track, and
        // setVolume(0.0) or any call while muted disables it.
        setEnabled(!muted && volume > 0.0)
    }

    /**
     * Each call creates a fresh custom source and track.
     */
    private fun idleTrack(type: MediaType): MediaStreamTrack =
        if (type == MediaType.AUDIO) {
            factory.createAudioTrack("idle", CustomAudioSource())
        } else {
            factory.createVideoTrack("idle", CustomVideoSource())
        }

    /**
     * Disables the loopback's received audio so the microphone is not played back locally.
     */
    private fun silenceReceiver(transceiver: RTCRtpTransceiver) {
        val track = transceiver.receiver?.track as? AudioTrack ?: return
        runCatching {
            track.setEnabled(false)
            track.setVolume(0.0)
        }
    }

    /**
     * The track is stored under the lock before its volume is applied, so setMuted and
     * setPeerVolume can reach it; setEnabled(!muted) is then narrowed by the peer's override or
     * master volume.
     */
    private fun registerRemoteAudio(peerId: String, transceiver: RTCRtpTransceiver) {
        val track = transceiver.receiver?.track as? AudioTrack ?: return
        synchronized(remoteAudioTracks) { remoteAudioTracks[peerId] = track }
        track.setEnabled(!muted)
        runCatching { track.setVolume(peerVolumes[peerId] ?: masterVolume) }
    }

    private fun attachVideoSink(transceiver: RTCRtpTransceiver) {
        val track = transceiver.receiver?.track as? VideoTrack ?: return
        runCatching {
            // videoSink is read per frame, so a sink set later takes effect for this track and
            // frames are dropped while it is null.
            track.addSink { frame -> videoSink?.invoke(frame) }
        }
    }

    /**
     * Forwards the call's candidates and ICE state to connect's callbacks; a received audio track
     * becomes monitorTrack under the current mute and master volume, and video frames go to
     * whatever getScreenSink returns at that frame.
     */
    private class PeerObserver(
        private val onCandidate: (RTCIceCandidate) -> Unit,
        private val onState: (RTCIceConnectionState) -> Unit,
        private val owner: WebRtcSession,
    ) : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) = onCandidate(candidate)
        override fun onIceConnectionChange(state: RTCIceConnectionState) = onState(state)
        override fun onTrack(transceiver: RTCRtpTransceiver) {
            when (val track = transceiver.receiver?.track) {
                is AudioTrack -> {
                    owner.monitorTrack = track
                    track.setEnabled(!owner.muted)
                    with(owner) { track.setVolume(if (muted) 0.0 else masterVolume) }
                }
                is VideoTrack -> track.addSink { frame -> owner.getScreenSink()?.invoke(frame) }
            }
        }
    }

    /**
     * For each device found, recording or playout is stopped, switched, reinitialized and
     * restarted; an unmatched choice leaves that direction alone, and the preset is applied only
     * if neither switch threw, otherwise the result is false.
     */
    fun applyAudioDevices(choice: AudioChoice): Boolean {
        // The headless module has no devices to switch to.
        val module = audioDeviceModule as? AudioDeviceModule ?: return false
        return runCatching {
            AudioDevices.findCaptureDevice(choice.input)?.let {
                module.stopRecording()
                module.setRecordingDevice(it)
                module.initRecording()
                module.startRecording()
            }
            AudioDevices.findRenderDevice(choice.output)?.let {
                module.stopPlayout()
                module.setPlayoutDevice(it)
                module.initPlayout()
                module.startPlayout()
            }
            setAudioProcessingConfig(choice.noise)
        }.isSuccess
    }

    /**
     * The four creation callbacks resume with the description or with null on failure, dropping
     * the error text.
     */
    private class LocalDescriptionCallback(
        private val cont: CancellableContinuation<RTCSessionDescription?>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)

        override fun onFailure(error: String) = cont.resume(null)
    }

    private class RemoteDescriptionCallback(
        private val cont: CancellableContinuation<RTCSessionDescription?>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)

        override fun onFailure(error: String) = cont.resume(null)
    }

    private class AnswerCallback(
        private val cont: CancellableContinuation<RTCSessionDescription?>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)

        override fun onFailure(error: String) = cont.resume(null)
    }

    private class OfferCallback(
        private val cont: CancellableContinuation<RTCSessionDescription?>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)

        override fun onFailure(error: String) = cont.resume(null)
    }

    /**
     * The three setter callbacks resume true on success and false on failure.
     */
    private class SetOfferCallback(
        private val cont: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() = cont.resume(true)

        override fun onFailure(error: String) = cont.resume(false)
    }

    private class SetAnswerCallback(
        private val cont: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() = cont.resume(true)

        override fun onFailure(error: String) = cont.resume(false)
    }

    private class SetDescriptionCallback(
        private val cont: CancellableContinuation<Boolean>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() = cont.resume(true)

        override fun onFailure(error: String?) = cont.resume(false)
    }

    /**
     * There is no failure path, so callers bound the wait with withTimeoutOrNull.
     */
    private class StatsReportCallback(
        private val cont: CancellableContinuation<RTCStatsReport?>,
    ) : RTCStatsCollectorCallback {
        override fun onStatsDelivered(report: RTCStatsReport) = cont.resume(report)
    }
}
