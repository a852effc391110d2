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
        // The chosen noise preset is applied before connect, which builds the call's mic source
        // from it; a reused peer picks up a preset changed since it was built.
        session.setAudioProcessingConfig(mediaFactory().noise)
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
        ok
    } catch (_: Throwable) {
        false
    }
}
