package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.VoiceEvent

/**
 * Delegates straight to onVoiceEvent with the same peer id.
 */
private suspend fun VoiceCallController.sendVoiceEvent(peerId: String, event: VoiceEvent) {
    onVoiceEvent(peerId, event)
}
