/*
 * Mutes local audio on the current peer, and does nothing when there is no peer.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.disableMedia() {
    peer?.setLocalAudioMuted(true)
}
