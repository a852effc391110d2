package com.belvalor.desktop.app.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.ReconnectingWebSocket
import com.belvalor.shared.data.network.CallApi
import com.belvalor.shared.data.network.CallEvent
import com.belvalor.shared.data.network.CallEvents
import com.belvalor.shared.data.network.CallInfoDto
import com.belvalor.shared.data.network.VoiceCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the desktop call lifecycle: the api/v1/ws event socket, ring and hangup sounds and the
 * call UI state. Signalling is forwarded to [VoiceCallController].
 */
class CallManager(
    authClient: AuthApiClient,
    private val scope: CoroutineScope,
    private val session: VoiceCallController,
    private val currentUserIdProvider: () -> String?,
    private val onError: (String) -> Unit,
    private val onMuteChanged: (Boolean) -> Unit,
    private val mediaController: CallSoundPlayer = CallSoundPlayer(),
) {
    private val api = CallApi(authClient.api)

    var callState by mutableStateOf(CallUiState())
        private set
    var inputLevel by mutableStateOf(0f)
    var outputLevel by mutableStateOf(0f)

    private var pollJob: Job? = null
    private val webSocket = ReconnectingWebSocket(
        api = authClient,
        scope = scope,
        path = "api/v1/ws",
        onRetry = { scope.launch(Dispatchers.Main) { syncCurrentCall() } },
        onMessage = { raw -> CallEvents.parse(raw)?.let { scope.launch(Dispatchers.Main) { handleEvent(it) } } },
    )

    init {
        session.endListener = { callId, reason ->
            scope.launch(Dispatchers.Main) { terminateCall(callId, reason) }
        }
    }

    fun connect() {
        webSocket.start()
        scope.launch { syncCurrentCall() }
    }

    fun hangUp() {
        // Stopping the socket here means no further call events arrive until connect is called
        // again.
        webSocket.stop()
        pollJob?.cancel()
        val state = callState
        val active = state.active ?: state.outgoing
        if (active != null) scope.launch { api.end(active.id) }
        // An unanswered incoming call is declined rather than ended.
        state.incoming?.let { call -> scope.launch { api.decline(call.id) } }
        callState = CallUiState()
        setMuted(false)
        mediaController.setRingback(false)
    }

    fun acceptCall() {
        val incoming = callState.incoming ?: return
        setMuted(false)
        callState = callState.copy(incoming = null, active = incoming, expanded = true)
        scope.launch {
            when (val response = api.accept(incoming.id, "pc")) {
                is VoiceCall.Ok -> {
                    session.beginCall(incoming.id, response.value.sessionKey.orEmpty(), incoming.callerName)
                    // Leaves a short gap after beginCall before peer setup starts as the
                    // non-initiator; the caller's side becomes initiator only when the State event
                    // reports "active".
                    delay(50)
                    session.startPeerSetup(incoming.id, initiator = false)
                }
                is VoiceCall.Failed -> {
                    callState = CallUiState()
                    // Network failures are reported under a generic code; server codes pass
                    // through unchanged.
                    onError(if (response.code == "network") "call_failed" else response.code)
                }
            }
        }
    }

    fun declineCall() {
        val incoming = callState.incoming ?: return
        setMuted(false)
        callState = CallUiState()
        scope.launch { api.decline(incoming.id) }
    }

    fun cancelCall() {
        val current = callState
        val callId = current.active?.id ?: current.outgoing?.id ?: session.state.callId
        mediaController.setRingback(false)
        callState = CallUiState()
        // An id of zero or less means no server call exists, so there is nothing to hang up or
        // end.
        if (callId > 0) {
            session.hangUpIfCurrent(callId)
            mediaController.playHangup()
            scope.launch { api.end(callId) }
        }
    }

    fun collapse() {
        callState = callState.copy(expanded = false)
    }

    fun expand() {
        callState = callState.copy(expanded = true)
    }

    private fun setMuted(muted: Boolean) {
        mediaController.setRingtone(muted)
        onMuteChanged(muted)
    }

    fun placeCall(
        calleeId: String,
        peerName: String,
        peerAvatar: String?,
        peerAvatarId: String,
        peerFrameId: String,
    ) {
        // Only one outgoing or active call at a time; a pending incoming call does not block
        // placing a call.
        if (callState.active != null || callState.outgoing != null) return
        // Placeholder has no server id yet, so cancelCall falls through to session.state.callId
        // and skips api.end while it is shown.
        val placeholder = CallInfoDto(calleeId = calleeId, state = "ringing")
        callState = CallUiState(
            outgoing = placeholder,
            peerName = peerName,
            peerAvatar = peerAvatar,
            peerAvatarId = peerAvatarId,
            peerFrameId = peerFrameId,
        )
        startHeartbeat()
        scope.launch {
            when (val response = api.start(calleeId, "pc")) {
                is VoiceCall.Ok -> {
                    val started = response.value.call ?: return@launch
                    // A hangUp or cancel while api.start was in flight has already cleared
                    // outgoing; the call the server just created is ended here so it does not keep
                    // ringing the callee.
                    if (callState.outgoing == null) {
                        api.end(started.id)
                        return@launch
                    }
                    callState = callState.copy(outgoing = started)
                    session.beginCall(started.id, response.value.sessionKey.orEmpty(), peerName)
                    mediaController.setRingback(true)
                }
                is VoiceCall.Failed -> {
                    callState = CallUiState()
                    onError(if (response.code == "network") "call_failed" else response.code)
                }
            }
        }
    }

    // Re-syncs with the server every 15 s while any call is pending or active.
    private fun startHeartbeat() {
        // At most one heartbeat loop runs; later invites or placed calls reuse it.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                delay(15_000)
                val current = callState
                // The loop stops itself once no call is pending or active, and startHeartbeat
                // starts a new one for the next call.
                if (current.incoming == null && current.active == null && current.outgoing == null) break
                syncCurrentCall()
            }
        }
    }

    internal suspend fun syncCurrentCall() {
        val response = api.currentAnswer() ?: return
        when (val call = response.call) {
            // The server reports no current call, so a local active or incoming call with a real
            // id is treated as ended remotely.
            null -> (callState.active ?: callState.incoming)?.takeIf { it.id > 0 }?.let { terminateCall(it.id, "ended") }
            else -> if (call.state == "ringing" && call.calleeId == currentUserIdProvider() &&
                callState.incoming == null && callState.active == null
            ) handleEvent(CallEvent.Invite(call))
        }
    }

    internal fun handleEvent(event: CallEvent) {
        val current = callState
        when (event) {
            is CallEvent.Invite -> {
                // Ignores the invite while busy, and ignores a repeat of the invite already shown,
                // so heartbeat re-syncs do not reset the ring.
                if (current.active != null || current.outgoing != null || current.incoming?.id == event.call.id) return
                callState = CallUiState(
                    incoming = event.call,
                    peerName = event.call.callerName,
                    peerAvatar = event.call.callerAvatarUri,
                    peerAvatarId = event.call.callerAvatarId.orEmpty(),
                    peerFrameId = event.call.callerAvatarFrameId.orEmpty(),
                )
                // setMuted(true) turns the ringtone on through setRingtone; setMuted(false)
                // elsewhere silences it.
                setMuted(true)
                startHeartbeat()
            }
            is CallEvent.State -> {
                val call = event.call
                if (call.state == "active") {
                    // Only the caller reacts here; the callee already moved to active in
                    // acceptCall.
                    if (current.outgoing?.id == call.id) {
                        mediaController.setRingback(false)
                        callState = current.copy(outgoing = null, active = call, expanded = true)
                        session.startPeerSetup(call.id, initiator = true)
                    }
                } else if (call.state == "ended" && (
                        current.incoming?.id == call.id ||
                            current.outgoing?.id == call.id ||
                            current.active?.id == call.id
                        )
                ) {
                    // An incoming call that was never accepted ends without the hangup sound.
                    finishCall(call.id, call.reason ?: "ended", wasConnected = current.incoming == null)
                }
            }
            is CallEvent.Signal -> session.onSignal(event)
            is CallEvent.Link -> if (event.userId != currentUserIdProvider()) {
                session.updatePeerState(event.callId, event.link, event.muted, event.deafened)
            }
        }
    }

    internal fun terminateCall(callId: Long, reason: String) {
        val state = callState
        // Ignores end requests for calls that are neither shown nor held by the session, so a late
        // end listener or stale sync cannot clear a newer call.
        if (state.incoming?.id != callId && state.outgoing?.id != callId && state.active?.id != callId &&
            session.state.callId != callId
        ) return
        finishCall(callId, reason, wasConnected = state.incoming == null)
        scope.launch { api.end(callId) }
    }

    private fun finishCall(callId: Long, reason: String, wasConnected: Boolean) {
        setMuted(false)
        mediaController.setRingback(false)
        session.hangUpIfCurrent(callId)
        callState = CallUiState()
        if (wasConnected) mediaController.playHangup()
        // The end reason is always forwarded through onError, including the normal "ended".
        onError(reason)
    }
}
