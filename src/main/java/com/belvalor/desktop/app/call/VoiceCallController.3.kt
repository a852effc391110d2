/*
 * Runs either a voice channel session or a one-to-one call for the signed-in member, and keeps
 * everything the UI shows in one VoiceUiState that is replaced through copy. For a channel, join
 * asks the server for a session, restartAudio publishes the mic through a WebRtcSession, and
 * connectSocket then starts a 15 s heartbeat, the event socket and a level monitor. For a call,
 * beginCall opens the socket and startPeerSetup builds a direct link. onSignal carries offers,
 * answers and candidates to that link, and startSyncJobs runs the heartbeats, ICE restarts and the
 * fallback to server media. Every use of the WebRtcSession goes through the single-lane
 * dispatcher. leave puts all fields back to their starting values.
 */
package com.belvalor.desktop.app.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.media.rtc.AudioChoice
import com.belvalor.desktop.media.rtc.FramePreview
import com.belvalor.desktop.media.rtc.ScreenChoice
import com.belvalor.desktop.media.rtc.WebRtcSession
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.ReconnectingWebSocket
import com.belvalor.shared.data.network.CallApi
import com.belvalor.shared.data.network.CallBeatRequest
import com.belvalor.shared.data.network.CallEvent
import com.belvalor.shared.data.network.CallSignalRequest
import com.belvalor.shared.data.network.IceServerDto
import com.belvalor.shared.data.network.VoiceApi
import com.belvalor.shared.data.network.VoiceCall
import com.belvalor.shared.data.network.VoiceChannelDto
import com.belvalor.shared.data.network.VoiceEvent
import com.belvalor.shared.data.network.VoiceEvents
import com.belvalor.shared.data.network.VoiceRules
import dev.onvoid.webrtc.RTCIceConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Drives voice channel sessions and one-to-one calls: signalling, heartbeats, media and the Compose state. */
class VoiceCallController(
    private val client: AuthApiClient,
    internal val scope: CoroutineScope,
    internal val mediaFactory: () -> AudioChoice,
    private val onEnded: (String) -> Unit,
) {
    val voiceApi = VoiceApi(client.api)
    internal val callApi = CallApi(client.api)
    /**
     * Each change replaces the whole value, so Compose sees every update, and readers take a
     * snapshot into current before a suspension point.
     */
    var state by mutableStateOf(VoiceUiState())
        internal set

    // Audio levels are kept outside [state].
    var micLevel by mutableStateOf(0f)
    var speakerLevel by mutableStateOf(0f)
    /** Bumped whenever voice events arrive or the session changes. */
    var eventSeq by mutableStateOf(0)
        private set
    /** Called with the call id and a reason when the peer is reported gone. */
    var endListener: ((callId: Long, reason: String) -> Unit)? = null

    /**
     * With a parallelism of 1, only one block at a time runs here, so creating, using and
     * disposing peer never overlap.
     */
    internal val dispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Created lazily by restartAudio. It is disposed and set to null by leave, by disconnect, and
     * by switchAudioDevice when there is no session.
     */
    internal var peer: WebRtcSession? = null
    /**
     * Each job is cancelled before it is replaced, so at most one of each loop runs. heartbeatJob
     * is the 15 s voice heartbeat, syncJob is the parent of the per-call loops, and joinJob runs
     * monitorAudioLevels.
     */
    private var socket: ReconnectingWebSocket? = null
    private var heartbeatJob: Job? = null
    private var syncJob: Job? = null
    private var joinJob: Job? = null
    /**
     * Counts failed listen attempts for each peer session key. Only leave clears it, so the limit
     * in retryPeerListen applies across repeated syncPeers runs.
     */
    private val retryCounts = mutableMapOf<String, Int>()
    /**
     * Holds the call whose peer setup has started, so startPeerSetup runs at most once per call.
     * While it differs from a signal's call id, onSignal queues that signal. 0 means none.
     */
    private var pendingCallId = 0L
    private var isInitiator = false
    /**
     * queuedSignals waits for peer setup and is replayed through onSignal. bufferedSignals holds
     * ICE candidates the peer could not yet accept, and they are retried by flushBufferedSignals.
     */
    private val queuedSignals = mutableListOf<CallEvent.Signal>()
    private val bufferedSignals = mutableListOf<CallEvent.Signal>()
    // Runs joins one at a time so each sees the session an earlier join set up.
    private val joinMutex = Mutex()
    /**
     * Time at which the link went "lost", or 0. After 5 s lost, the initiator's loop sends an ICE
     * restart offer.
     */
    private var lostAt = 0L
    /**
     * Start of the current stretch without a connection, or 0 while connected. The initiator falls
     * back to server media once it is more than 20 s old.
     */
    internal var stateSince = 0L
    internal val frameStats = FramePreview()

    /** [canManage] is the member's `manage_voice` permission in the channel's community. */
    fun join(callId: Long, channel: VoiceChannelDto, initiator: Boolean, canManage: Boolean = false) {
        // Joining the channel already in use does not rejoin. It only reopens the panel through
        // restartCall.
        if (state.hasSession && state.channelId == channel.id) { restartCall(); return }
        scope.launch { joinMutex.withLock {
            // Read under the join lock so the decision to leave reflects the session left by any
            // earlier join.
            val current = state
            if (current.hasSession) leave(notifyServer = true)
            // connecting stays true until restartAudio has published, which keeps syncPeers idle
            // meanwhile.
            state = VoiceUiState(
                connecting = true, communityId = channel.communityId, channelId = channel.id,
                channelName = channel.name, canManage = canManage,
            )
            when (val response = voiceApi.join(channel.communityId, channel.id, "pc")) {
                is VoiceCall.Ok -> {
                    val join = response.value
                    // Mute applies if either the join itself or the channel demands it, and is
                    // reflected on our own participant entry.
                    val mutedNow = join.joinMuted || join.channel?.joinMuted == true
                    val participants = join.channel?.participants.orEmpty()
                        .map { if (it.sessionKey == join.sessionKey && mutedNow) it.copy(muted = true) else it }
                    state = state.copy(sessionKey = join.sessionKey, participants = participants, muted = mutedNow)
                    eventSeq++
                    // If we start muted, tell the server so other clients render our mute bit correctly.
                    if (mutedNow) voiceApi.state(join.sessionKey, true, false)
                    // connect = true makes restartAudio start the socket and the heartbeat only
                    // after publishing succeeds.
                    restartAudio(response.value.sessionKey, connect = true)
                }
                is VoiceCall.Failed -> state = VoiceUiState()
            }
        } }
    }

    fun restartCall() {
        val current = state
        // Call sessions never reopen the panel this way.
        if (current.hasSession && !current.hasCall) state = current.copy(panelOpen = true)
    }
    fun clearFlags() { state = state.copy(panelOpen = false) }

    fun beginCall(callId: Long, sessionKey: String, channelName: String) {
        // A blank key is ignored, and so is a repeat of the call and session already active.
        if (sessionKey.isBlank()) return
        if (state.callId == callId && state.sessionKey == sessionKey) return
        scope.launch {
            if (state.hasSession) leave(notifyServer = false)
            // Example: call 42 stores channelId -42 beside callId 42. A call skips voiceApi.join
            // and restartAudio here, because its audio comes from startPeerSetup.
            state = VoiceUiState(
                connecting = true, channelId = -callId,
                callId = callId, channelName = channelName, sessionKey = sessionKey,
            )
            connectSocket(sessionKey)
        }
    }

    /**
     * Example: now 10_000 and last frame at 8_500 give 1_500, under the 2_000 ms window, so the
     * result is true.
     */
    fun hasRecentFrame(now: Long): Boolean = now - frameStats.lastFrameTime < 2_000

    fun startPeerSetup(callId: Long, initiator: Boolean) {
        // Ignored for a call that is not current, and for a second request for the same call.
        if (state.callId != callId || pendingCallId == callId) return
        pendingCallId = callId; isInitiator = initiator
        stateSince = System.currentTimeMillis()
        scope.launch {
            // A null reply or an empty server list falls back to the single STUN entry.
            val servers = callApi.ice(callId)?.iceServers?.takeIf { it.isNotEmpty() }
                ?: listOf(IceServerDto(listOf("stun:stun.cloudflare.com:3478")))
            val connected = withContext(dispatcher) { connectPeer(callId, servers) }
            // The call may have ended or changed while the ICE servers were fetched and the peer
            // connected.
            if (state.callId != callId) return@launch
            if (!connected) {
                // A failed connection switches to server media and sends "fallback" so the other
                // side does the same.
                fallbackToServer(callId, notify = true)
                return@launch
            }
            state = state.copy(media = "p2p", connecting = false)
            if (initiator) sendOffer(callId, iceRestart = false)
            // The queue is copied and cleared before replay, because onSignal may append to it
            // again if peer is still absent.
            queuedSignals.toList().also { queuedSignals.clear() }.forEach(::onSignal)
            startSyncJobs(callId)
        }
    }

    fun updatePeerState(callId: Long, peerLink: String, peerMuted: Boolean, peerDeafened: Boolean) {
        if (state.callId != callId) return
        state = state.copy(peerLink = peerLink, peerMuted = peerMuted, peerDeafened = peerDeafened)
        stampStart()
    }

    fun switchAudioDevice(choice: AudioChoice, onResult: (Boolean) -> Unit) {
        scope.launch {
            // With no peer there is nothing to switch, and the new choice only matters once a
            // later session builds one through mediaFactory.
            if (peer == null) { onResult(true); return@launch }
            val switched = withContext(dispatcher) { runCatching { peer?.applyAudioDevices(choice) == true }.getOrDefault(false) }
            // Outside a session a failed switch drops the peer, and the result reports success.
            // Inside a session a failed switch reports false.
            if (!switched && !state.hasSession) withContext(dispatcher) { peer?.dispose(); peer = null }
            onResult(switched || !state.hasSession)
        }
    }

    fun leaveCall() { scope.launch { leave(notifyServer = true) } }

    fun hangUpIfCurrent(callId: Long) {
        // Only the current call is torn down, and the server is not told.
        if (state.callId == callId) scope.launch { leave(notifyServer = false) }
    }
    /**
     * Returns false only when the member is muted by the server, since that mute cannot be lifted
     * here. Returns true otherwise, including when there is no session.
     */
    fun toggleMute(): Boolean {
        val current = state
        if (!current.hasSession) return true
        // The UI flips first. The mic track is then set on the dispatcher and the server is told
        // with the deafened flag read at that moment.
        if (current.muted && current.serverMuted) return false
        val muted = !current.muted
        state = current.copy(muted = muted)
        scope.launch {
            // The session has one mic track, shared by the call connection and the publisher.
            withContext(dispatcher) { peer?.setLocalAudioMuted(muted) }
            voiceApi.state(current.sessionKey, muted, state.deafened)
        }
        return true
    }
    fun setMuted(micOn: Boolean) {
        val current = state
        if (!current.hasSession) return
        // Server mute wins: micOn true with serverMuted true still gives muted true, and nothing
        // happens when the result equals the current value.
        val muted = !micOn || current.serverMuted
        if (muted == current.muted) return
        state = current.copy(muted = muted)
        scope.launch { withContext(dispatcher) { peer?.setLocalAudioMuted(muted) }; voiceApi.state(current.sessionKey, muted, state.deafened) }
    }
    fun toggleDeafen() {
        val current = state
        if (!current.hasSession) return
        val deafened = !current.deafened
        state = current.copy(deafened = deafened)
        scope.launch {
            withContext(dispatcher) {
                // Deafening goes through peer.setMuted, while the mic is handled separately by
                // setLocalAudioMuted.
                peer?.setMuted(deafened)
            }
            voiceApi.state(current.sessionKey, state.muted, deafened)
        }
    }
    /**
     * Captures the key before the state reset and always calls voiceApi.leave. Unlike leave, it
     * leaves pendingCallId, the signal lists, retryCounts and frameStats as they are, does not
     * bump eventSeq and does not call onEnded.
     */
    fun disconnect() { val key = state.sessionKey; heartbeatJob?.cancel(); syncJob?.cancel(); socket?.stop(); socket = null; state = VoiceUiState(); scope.launch { withContext(dispatcher) { runCatching { peer?.dispose() }; peer = null }; voiceApi.leave(key) } }

    fun setParticipantVolume(userId: String, volume: Float) {
        // Example: 3.5 is clamped to 2.0. The value is stored by user id, so retryPeerListen
        // applies it again when that user's audio is subscribed later.
        val rate = volume.coerceIn(0f, 2f)
        state = state.copy(userVolumes = state.userVolumes + (userId to rate))
        // The peer is adjusted only if the user currently has a participant entry.
        state.participants.find { it.userId == userId }?.sessionKey?.let {
            scope.launch { withContext(dispatcher) { peer?.setPeerVolume(it, rate.toDouble()) } }
        }
    }

    fun setWatchedScreen(screenId: String) {
        val current = state
        // Screen watching exists only in channel sessions. A blank id, or the id already watched,
        // turns watching off.
        if (current.hasCall || !current.hasSession) return
        if (screenId.isBlank() || screenId == current.watching) {
            state = current.copy(watching = "")
            frameStats.reset()
            scope.launch { withContext(dispatcher) { peer?.closeVideoReceiver() } }
            return
        }
        state = current.copy(watching = screenId)
        frameStats.reset()
        scope.launch {
            // Without a peer the method stops, and watching keeps the new id.
            val peerHost = withContext(dispatcher) { peer } ?: return@launch
            peerHost.setVideoSink { frame -> frameStats.offerFrame(frame) }
            val offer = withContext(dispatcher) { peerHost.createVideoReceiveOffer() } ?: return@launch
            when (val response = voiceApi.watchScreen(current.sessionKey, screenId, offer)) {
                is VoiceCall.Ok -> withContext(dispatcher) { peerHost.applyVideoAnswer(response.value) }
                is VoiceCall.Failed -> if (state.watching == screenId) state = state.copy(watching = "")
            }
        }
    }

    fun toggleShareScreen(choice: ScreenChoice, enabled: Boolean, onResult: (Boolean) -> Unit) {
        scope.launch {
            // Enabling is handled by ToggleShareScreen. Disabling stops capture and sharing,
            // clears the flag and reports false.
            if (enabled) return@launch ToggleShareScreen(enabled, this@VoiceCallController, onResult, choice)(this)
            withContext(dispatcher) { peer?.run { stopScreenCapture(); stopScreenShare() } }
            state = state.copy(sharingScreen = false)
            onResult(false)
        }
    }
    fun stopScreenShare() {
        val current = state
        state = current.copy(sharingScreen = false)
        // The server is told only for a channel session with a key, never during a call.
        scope.launch { withContext(dispatcher) { peer?.run { stopScreenCapture(); stopScreenShare() } }; if (!current.hasCall && current.sessionKey.isNotBlank()) voiceApi.stopScreen(current.sessionKey) }
    }
    fun setMasterVolume(volume: Float) {
        // Example: -1 is clamped to 0. Kept in state so restartAudio applies it to a newly created
        // peer.
        val rate = volume.coerceIn(0f, 2f); state = state.copy(peerVolume = rate)
        scope.launch { withContext(dispatcher) { peer?.setMasterVolume(rate.toDouble()) } }
    }

    internal fun setConnectionState(newState: String) {
        val current = state
        // A repeat of the current value changes nothing and sends no heartbeat.
        if (current.myLink == newState) return
        lostAt = if (newState == "lost") System.currentTimeMillis() else 0L
        // Example: "connecting" at t=1_000 sets 1_000, a later "lost" keeps 1_000, and "connected"
        // resets it to 0.
        stateSince = if (newState == "connected") 0L else stateSince.takeIf { it > 0 } ?: System.currentTimeMillis()
        state = state.copy(myLink = newState)
        stampStart()
        // A call reports each change to the server at once rather than waiting for the 1 s beat.
        if (current.callId > 0) scope.launch { sendHeartbeat(current.callId, ready = false) }
    }

    private fun stampStart() {
        // talkingSince is stamped once, at the first moment the state reports connected, and is never
        // moved afterwards.
        if (state.talkingSince == 0L && state.isConnected) state = state.copy(talkingSince = System.currentTimeMillis())
    }

    /**
     * Returns early if the call is already on server media, so local and remote fallback triggers
     * cannot run it twice. Screen sharing is dropped, the direct call link is closed and audio is
     * published again through the server.
     */
    private suspend fun fallbackToServer(callId: Long, notify: Boolean) {
        val current = state
        if (current.callId != callId || current.media == "server") return
        state = current.copy(media = "server", myLink = "connecting", sharingScreen = false)
        frameStats.reset()
        if (notify) callApi.signal(callId, CallSignalRequest("fallback"))
        withContext(dispatcher) { runCatching { peer?.closeCall() } }
        // connect = false because beginCall already started the socket for this key.
        restartAudio(current.sessionKey, connect = false)
        // Covers a failed startPeerSetup, which falls back before the sync jobs were started.
        if (syncJob == null) startSyncJobs(callId)
    }

    private suspend fun sendOffer(callId: Long, iceRestart: Boolean) {
        // A null offer or an exception sends nothing.
        val offer = withContext(dispatcher) { runCatching { peer?.startAudioOfferSdp(iceRestart) }.getOrNull() } ?: return
        callApi.signal(callId, CallSignalRequest("offer", offer))
    }

    fun onSignal(signal: CallEvent.Signal) {
        // Order matters here. A foreign call is ignored, fallback works even before peer setup,
        // and every other kind waits in queuedSignals until startPeerSetup has run.
        if (state.callId != signal.callId) return
        if (signal.kind == "fallback") { scope.launch { fallbackToServer(signal.callId, notify = false) }; return }
        if (pendingCallId != signal.callId) { queuedSignals.add(signal); return }
        scope.launch {
            // If the peer is not there yet, the signal is kept and not dropped: candidates in
            // bufferedSignals, offers and answers in queuedSignals for replay.
            val peerHost = withContext(dispatcher) { peer } ?: run { if (signal.kind == "candidate") bufferedSignals.add(signal) else queuedSignals.add(signal); return@launch }
            withContext(dispatcher) {
                when (signal.kind) {
                    "offer" -> {
                        // An offer without sdp is ignored. Otherwise the answer is built and sent
                        // back to the caller.
                        val answer = peerHost.createAnswerSdp(signal.sdp ?: return@withContext)
                        callApi.signal(signal.callId, CallSignalRequest("answer", answer))
                    }
                    "answer" -> peerHost.applyAnswer(signal.sdp ?: return@withContext)
                    "candidate" -> {
                        // An accepted candidate triggers a retry of earlier buffered ones. A
                        // rejected one joins the buffer.
                        if (peerHost.addRemoteIceCandidate(signal.sdpMid, signal.sdpMLineIndex, signal.candidate)) flushBufferedSignals()
                        else bufferedSignals.add(signal)
                        return@withContext
                    }
                }
                // Buffered candidates are retried once a remote description is in place: after the
                // offer on the answering side, after the answer on the offering side.
                if (signal.kind == "offer" || signal.kind == "answer") flushBufferedSignals()
            }
        }
    }

    private fun startSyncJobs(callId: Long) {
        // All loops are children of syncJob, so one cancel in leave or in a later call stops all
        // of them.
        syncJob?.cancel()
        syncJob = scope.launch {
            // 1 s call heartbeat, which also learns whether the peer has gone.
            launch { while (true) { delay(1_000); sendHeartbeat(callId, ready = false) } }
            launch { ConnectionWatcher(this@VoiceCallController, callId).runSuspend(this) }
            launch {
                while (true) {
                    delay(3_000)
                    // Checked every 3 s, and only the initiator restarts. Example: lost at t=0
                    // means the check near t=6_000 sends the first restart offer, and one follows
                    // every 3 s while the link stays lost.
                    if (isInitiator && state.callId == callId && state.media == "p2p" && lostAt > 0 && System.currentTimeMillis() - lostAt > 5_000) {
                        sendOffer(callId, iceRestart = true)
                    }
                }
            }
            // Watchdog that ends once the link is connected. Example: setup at t=0 still
            // "connecting" at the t=21_000 check sends "fallback" itself, then falls back with
            // notify = false so the signal is sent once.
            if (isInitiator) launch {
                while (state.myLink != "connected") {
                    delay(3_000)
                    if (state.callId == callId && state.myLink in listOf("connecting", "lost") && System.currentTimeMillis() - stateSince > 20_000 && state.media == "p2p") {
                        callApi.signal(callId, CallSignalRequest("fallback"))
                        fallbackToServer(callId, notify = false)
                        break
                    }
                }
            }
        }
    }

    internal suspend fun sendHeartbeat(callId: Long, ready: Boolean) {
        val current = state
        if (current.callId != callId) return
        // Reports our link, media, mute and deafen. A null reply is skipped until the next beat.
        val response = callApi.beat(callId, CallBeatRequest(current.myLink, current.media, ready, current.muted, current.deafened)) ?: return
        // "gone" only notifies endListener and leaves the state untouched.
        if (response.peerLink == "gone") {
            endListener?.invoke(callId, "ended")
            return
        }
        // The call may have changed while the beat was in flight.
        if (state.callId == callId) {
            state = state.copy(
                peerLink = response.peerLink, peerMuted = response.peerMuted,
                peerDeafened = response.peerDeafened, beatOkAt = System.currentTimeMillis(),
            )
            stampStart()
        }
    }

    private suspend fun flushBufferedSignals() {
        // Snapshot and clear first, so candidates added during the flush are kept for the next
        // one.
        val signals = bufferedSignals.toList(); bufferedSignals.clear()
        withContext(dispatcher) { signals.forEach { peer?.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate) } }
    }

    internal fun onIceStateChanged(callId: Long, iceState: RTCIceConnectionState) {
        // Once on server media, ICE changes from the old direct link no longer affect myLink.
        if (state.callId != callId || state.media == "server") return
        setConnectionState(when (iceState) {
            RTCIceConnectionState.CONNECTED, RTCIceConnectionState.COMPLETED -> "connected"
            RTCIceConnectionState.DISCONNECTED, RTCIceConnectionState.FAILED -> "lost"
            // CLOSED returns from the whole method, so the link state stays as it was.
            RTCIceConnectionState.CLOSED -> return
            else -> "connecting"
        })
    }

    private fun syncServerMute() {
        val current = state
        // Works from our own participant entry. Without one, nothing changes.
        val me = current.participants.firstOrNull { it.sessionKey == current.sessionKey } ?: return
        if (me.serverMuted == current.serverMuted) return
        // Setting server mute forces a local mute and mutes the mic track. Lifting it keeps muted
        // as it is, so the member must unmute.
        state = current.copy(muted = if (me.serverMuted) true else current.muted, serverMuted = me.serverMuted)
        if (me.serverMuted) scope.launch { withContext(dispatcher) { peer?.setLocalAudioMuted(true) } }
    }

    private fun connectSocket(sessionKey: String) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // The loop ends once a different session key takes over.
            while (isActive && state.sessionKey == sessionKey) {
                delay(15_000)
                when (val response = voiceApi.heartbeat(sessionKey)) {
                    is VoiceCall.Ok -> { state = state.copy(participants = response.value.participants.orEmpty()); syncPeers(); syncServerMute() }
                    is VoiceCall.Failed -> if (response.code == "voice_session_gone") { scope.launch { leave(notifyServer = false, reason = "expired") }; return@launch }
                }
            }
        }
        socket?.stop()
        // Unparseable messages are dropped, and parsed events are handled on the Main dispatcher.
        socket = ReconnectingWebSocket(client, scope, "api/v1/ws") { raw -> onSocketMessage(sessionKey, raw) }
            .also { it.start() }
        joinJob?.cancel(); joinJob = scope.launch { monitorAudioLevels(sessionKey) }
    }
    private fun onSocketMessage(sessionKey: String, raw: String) = VoiceEvents.parse(raw)?.let { event ->
        scope.launch(Dispatchers.Main) { onVoiceEvent(sessionKey, event) }
    } ?: Unit

    private suspend fun monitorAudioLevels(sessionKey: String) {
        // Runs every 400 ms for a channel session only, until the session key changes.
        while (scope.isActive && state.sessionKey == sessionKey) {
            delay(400)
            val current = state
            if (current.hasCall || !current.hasSession) continue
            // Stops watching a screen whose owner is gone or no longer sharing.
            if (current.watching.isNotBlank() && current.participants.none { it.sessionKey == current.watching && it.sharingScreen }) {
                setWatchedScreen("")
            }
            val levels = withContext(dispatcher) { runCatching { peer?.getPeerStats(sessionKey) }.getOrNull() } ?: emptyMap()
            val now = System.currentTimeMillis()
            // Example: level 0.05 for a participant who is not muted counts as speaking. Our own
            // key is skipped while we are muted, and a level of 0.03 or less never counts.
            val speaking = levels.filter { (key, level) ->
                level > 0.03 && (key != sessionKey || !current.muted) &&
                    current.participants.any { it.sessionKey == key && !it.muted }
            }.keys
            // Skips the write when nobody speaks now and nobody spoke before.
            if (speaking == current.speaking && speaking.isEmpty()) continue
            val speakerLevels = speaking.associateWith { (levels[it] ?: 0.0).toFloat() }
            state = state.copy(
                speaking = speaking,
                spokeAt = state.spokeAt + speaking.associateWith { now },
                levels = speakerLevels,
            )
        }
    }
    private suspend fun retryPeerListen(sessionKey: String, peerKey: String) {
        while (state.sessionKey == sessionKey) {
            // The stored per-user volume, if any, is applied before subscribing.
            val volume = state.participants.find { it.sessionKey == peerKey }?.userId?.let(state.userVolumes::get)
            val success = withContext(dispatcher) {
                runCatching {
                    // Having no peer counts as success, so there is nothing to retry.
                    val peerHost = peer ?: return@runCatching true
                    val offer = peerHost.createRemoteAudioOffer(peerKey) ?: return@runCatching false
                    volume?.let { peerHost.setPeerVolume(peerKey, it.toDouble()) }
                    // A failure other than "voice_not_ready" is treated as final, and only
                    // "voice_not_ready" is retried.
                    when (val response = voiceApi.listen(sessionKey, peerKey, offer)) {
                        is VoiceCall.Ok -> peerHost.applyRemoteAnswerFor(peerKey, response.value)
                        is VoiceCall.Failed -> { peerHost.removePeer(peerKey); response.code != "voice_not_ready" }
                    }
                }.getOrDefault(false)
            }
            if (success) return
            val attempts = (retryCounts[peerKey] ?: 0) + 1
            retryCounts[peerKey] = attempts
            // Failures 1 to 6 wait 1.5 s and retry. The 7th stops, so a peer gets at most 7
            // attempts until leave clears the counts.
            if (attempts > 6) return
            delay(1_500)
            // Stops if the peer has left the list meanwhile.
            if (VoiceRules.others(state.participants, sessionKey).none { it.sessionKey == peerKey }) return
        }
    }

    internal suspend fun onVoiceEvent(sessionKey: String, event: VoiceEvent) {
        val current = state
        when (event) {
            is VoiceEvent.State -> {
                // eventSeq is bumped for every state event, even one about another channel.
                eventSeq++
                if (current.sessionKey == sessionKey && event.channelId == current.channelId) {
                    state = current.copy(participants = event.participants)
                    syncPeers(); syncServerMute()
                }
            }
            is VoiceEvent.Moved -> if (current.sessionKey == sessionKey && event.sessionKey == sessionKey) {
                // A blank reason becomes "elsewhere". "call_ended" becomes null, so onEnded is not
                // called.
                leave(notifyServer = false, reason = event.reason.ifBlank { "elsewhere" }.takeUnless { it == "call_ended" })
            }
            is VoiceEvent.Channels -> eventSeq++
        }
    }

    private fun syncPeers() {
        val current = state
        // Runs for channel sessions and for calls on server media, never while connecting or
        // during a direct call.
        if (!current.hasSession || current.connecting || current.hasCall && current.media != "server") return
        val wanted = VoiceRules.others(current.participants, current.sessionKey).map { it.sessionKey }.toSet()
        scope.launch {
            // Diff against the peer's current subscriptions.
            val subscribed = withContext(dispatcher) { runCatching { peer?.getPeerIds() }.getOrNull() ?: emptySet() }
            withContext(dispatcher) { (subscribed - wanted).forEach { peer?.removePeer(it) } }
            (wanted - subscribed).forEach { retryPeerListen(current.sessionKey, it) }
        }
    }
    private suspend fun restartAudio(sessionKey: String, connect: Boolean) {
        val published = withContext(dispatcher) {
            runCatching {
                // The existing peer is reused, otherwise one is built from mediaFactory and kept.
                val host = peer ?: WebRtcSession(mediaFactory()).also { peer = it }
                host.setMasterVolume(state.peerVolume.toDouble())
                val offer = host.startAudioSession() ?: return@runCatching false
                when (val response = voiceApi.publish(sessionKey, offer)) {
                    is VoiceCall.Ok -> host.applyRemoteAnswer(response.value).also { if (it) host.setLocalAudioMuted(state.muted) }
                    is VoiceCall.Failed -> false
                }
            }.getOrDefault(false)
        }
        // The session may have changed during publishing, and then the result is ignored.
        if (state.sessionKey != sessionKey) return
        if (published) {
            state = state.copy(connecting = false); eventSeq++; syncPeers()
            if (connect) connectSocket(sessionKey)
            return
        }
        // A call whose publish failed is marked lost instead of ended. A channel is left with
        // "voice_unavailable".
        if (state.hasCall) { setConnectionState("lost"); return }
        leave(notifyServer = true, reason = "voice_unavailable")
    }

    /** Tears the session down; tells the server only when [notifyServer] is set and passes [reason], if any, to onEnded. */
    private suspend fun leave(notifyServer: Boolean, reason: String? = null) {
        // The key is read before the state reset so the server leave can still name the session.
        val key = state.sessionKey
        // Loops stop first, so none of them acts on the cleared state below.
        heartbeatJob?.cancel(); syncJob?.cancel(); heartbeatJob = null; syncJob = null
        socket?.stop(); socket = null
        pendingCallId = 0; queuedSignals.clear(); bufferedSignals.clear(); lostAt = 0; stateSince = 0; retryCounts.clear()
        // The peer is disposed on the dispatcher, and any exception from dispose is ignored.
        withContext(dispatcher) { runCatching { peer?.dispose() }; peer = null }; frameStats.reset()
        state = VoiceUiState(); eventSeq++
        if (notifyServer && key.isNotBlank()) voiceApi.leave(key)
        // onEnded runs last, after the state is already empty.
        reason?.let(onEnded)
    }
}
