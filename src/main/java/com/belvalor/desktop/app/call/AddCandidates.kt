/*
 * Forwards each remote ICE candidate signal to the controller's current WebRTC session, if one
 * exists.
 */
package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.CallEvent

internal class AddCandidates(private val signals: List<CallEvent.Signal>, private val controller: VoiceCallController) {
    suspend operator fun invoke() {
        for (sig in signals) {
            // A candidate that fails is dropped, so the remaining ones are still tried.
            runCatching {
                controller.peer?.addRemoteIceCandidate(sig.sdpMid, sig.sdpMLineIndex, sig.candidate)
            }
        }
    }
}
