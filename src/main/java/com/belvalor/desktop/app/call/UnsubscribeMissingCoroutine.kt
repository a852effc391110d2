/*
 * Removes each id that is in before but missing from after; for example, before {a,b} and after
 * {b} removes a.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.unsubscribeMissingPeers(before: Set<String>, after: Set<String>) {
    (before - after).forEach { id -> peer?.removePeer(id) }
}
