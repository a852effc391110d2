/*
 * Passes the muted flag to the peer's setMuted; the result is null when there is no peer.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.applyRemoteMediaFlagBackground(muted: Boolean): Unit? =
    peer?.setMuted(muted)
