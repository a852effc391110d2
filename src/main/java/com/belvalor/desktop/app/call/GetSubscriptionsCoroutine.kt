/*
 * Takes a snapshot of the current peer ids, which is empty when there is no peer.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.peerSubscriptionsSnapshot(): Set<String> =
    peer?.getPeerIds().orEmpty()
