/*
 * Passes the muted flag to the peer's local audio; the result is null when there is no peer.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.applyLocalAudioMutedPeer(muted: Boolean): Unit? =
    peer?.setLocalAudioMuted(muted)
