package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.WebRtcSession
import com.belvalor.shared.data.network.CallSignalRequest
import com.belvalor.shared.data.network.IceServerDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Создаёт или переиспользует [WebRtcSession] и подключает её к ICE-серверам.
 * При любой ошибке возвращает false.
 */
internal suspend fun VoiceCallController.connectPeer(callId: Long, iceServers: List<IceServerDto>): Boolean {
    return try {
        // An existing peer is reused. A new session is stored in peer before connect, so it stays
        // there even if connect fails.
        val session = peer ?: WebRtcSession(mediaFactory()).also { peer = it }
        // Incoming processing applies during connect. Line 36 switches to outgoing processing only
        // after a successful connect.
        session.setAudioProcessingConfig(state.incomingAudioProcessing())
        session.setScreenSink { frame -> frameStats.offerFrame(frame) }
        val ok = session.connect(
            servers = iceServers,
            onRemoteIceCandidate = { candidate ->
                scope.launch {
                    // Each candidate is sent in its own coroutine, so connect does not wait for
                    // delivery.
                    callApi.signal(
                        callId,
                        CallSignalRequest(
                            kind = "candidate",
                            candidate = candidate.sdp,
                            sdpMid = candidate.sdpMid,
                            sdpMLineIndex = candidate.sdpMLineIndex,
                        ),
                    )
                }
            },
            onConnectionState = { ice -> scope.launch(Dispatchers.Main) { onIceStateChanged(callId, ice) } },
        )
        if (ok) session.setAudioProcessingConfig(state.outgoingAudioProcessing())
        ok
    } catch (_: Throwable) {
        false
    }
}
