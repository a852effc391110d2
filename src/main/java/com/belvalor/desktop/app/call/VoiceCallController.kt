package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.WebRtcSession
import com.belvalor.shared.data.network.CallApi
import com.belvalor.shared.data.network.CallEvent
import com.belvalor.shared.data.network.CallSignalRequest
import com.belvalor.shared.data.network.VoiceApi
import com.belvalor.shared.data.network.VoiceCall
import com.belvalor.shared.data.network.VoiceChannelDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Voice-channel session of the desktop client: joining a channel and applying the call's
 * WebRTC signals to the local peer.
 */
class VoiceCallController(
    val voiceApi: VoiceApi,
    private val callApi: CallApi,
    private val onEnded: (String?) -> Unit,
) {
    private val _state = MutableStateFlow(VoiceUiState())
    val state: StateFlow<VoiceUiState> = _state

    /**
     * SupervisorJob keeps one failed signal or join coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // All work on the WebRTC peer and its candidate buffer runs here, one task at a time.
    private val peerContext: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    // WebRTC peer, null while not connected.
    private var peer: WebRtcSession? = null

    // Runs joins one at a time so each sees the session an earlier join set up.
    private val joinMutex = Mutex()

    // ICE candidates that arrived before the peer could take them. They are buffered here
    // and replayed once the peer is ready.
    private val bufferedSignals = mutableListOf<CallEvent.Signal>()

    /**
     * Join [channel] and start talking. Leaves any previous session first, takes our session key
     * from the server, publishes a server-assigned mute and connects the peer.
     */
    fun joinChannel(channel: VoiceChannelDto, communityId: Long, initialMuted: Boolean) {
        scope.launch { joinMutex.withLock {
        // Read under the join lock so the decision to leave reflects the session left by any
        // earlier join.
        val previous = _state.value
            // Leaving first keeps two peers from existing at once; the new state is written only
            // after the old session has been torn down.
            if (previous.hasSession) leaveChannel(null, playSound = true)
            _state.value = VoiceUiState(
                communityId = communityId,
                channelId = channel.id,
                channelName = channel.name,
                connecting = true,
                volume = (channel.defaultVolume.coerceIn(0, 200) / 100f),
                initialMuted = initialMuted,
                speakerEnabled = true,
            )
            val api = voiceApi
            val result = api.join(communityId, channel.id, "pc")
            if (result !is VoiceCall.Ok) {
                // Any result other than Ok is treated as Failed; the state is reset before onEnded
                // so observers never see a half-joined channel.
                _state.value = VoiceUiState()
                onEnded((result as VoiceCall.Failed).code)
                return@launch
            }
            val join = result.value
            val pid = join.sessionKey
            // Mute applies if either the join itself or the channel demands it.
            val mutedNow = join.joinMuted || join.channel?.joinMuted == true
            // Reflect the server-assigned mute flag on our own participant entry.
            val baseParts = join.channel?.participants ?: emptyList()
            val parts = baseParts.map { p ->
                if (p.sessionKey == pid && mutedNow) p.copy(muted = true) else p
            }
            _state.value = _state.value.copy(
                myParticipantId = pid,
                participants = parts,
                muted = mutedNow,
            )
            // If we start muted, tell the server so other clients render our mute bit correctly.
            if (mutedNow) voiceApi.state(pid, true, false)
            // The peer connects only after myParticipantId is published, so signals handled later
            // find a session key in state.
            reconnectPeer(pid, playSound = true)
            syncServerMute()
        } }
    }

    /** Applies an inbound WebRTC signal to the peer; candidates that can't be applied yet are buffered. */
    fun handleSignal(signal: CallEvent.Signal) {
        scope.launch {
            when (signal.kind) {
                "offer" -> {
                    // Another peer is offering A/V — generate an SDP answer.
                    val answer = withContext(peerContext) {
                        runCatching { peer?.createAnswerSdp(signal.sdp) }.getOrNull()
                    } ?: return@launch
                    callApi.signal(signal.callId, CallSignalRequest("answer", sdp = answer))
                    withContext(peerContext) { flushBufferedSignals() }
                }
                "answer" -> {
                    withContext(peerContext) { runCatching { peer?.applyAnswer(signal.sdp) }; flushBufferedSignals() }
                }
                "candidate" -> withContext(peerContext) {
                    val applied = run {
                        val p = peer ?: return@run false
                        // Don't try to add a candidate before the remote description is set.
                        if (!p.hasRemoteDescription()) return@run false
                        runCatching {
                            p.addRemoteIceCandidate(signal.sdpMid, signal.sdpMLineIndex, signal.candidate)
                        }.isSuccess
                    }
                    // A candidate is buffered when there is no peer, the remote description is not
                    // set yet, or adding it throws; the offer and answer branches replay the
                    // buffer once a description is in place. Buffering and replay both run on
                    // peerContext, so a candidate can't be buffered after the replay it missed.
                    if (!applied) bufferedSignals.add(signal)
                }
                else -> {} // unknown kind — ignore
            }
        }
    }
}
