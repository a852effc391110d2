package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.VoiceEvent

/**
 * Delegates straight to onVoiceEventFor with the same peer id.
 */
private suspend fun VoiceCallController.sendVoiceEvent(peerId: String, event: VoiceEvent) {
    onVoiceEventFor(peerId, event)
}
