/*
 * Polls a voice call every five seconds for as long as the coroutine scope is active and the
 * owner's state still holds this callId. It reads audio levels on the owner's dispatcher, reports
 * heartbeats, and refreshes the link state for server media.
 */
package com.belvalor.desktop.app.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ConnectionWatcher(
    private val owner: VoiceCallController,
    private val callId: Long,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The baseline level is 0.0 when no peer exists yet.
        var lastBytes = withContext(owner.dispatcher) { owner.peer?.getAudioLevel() } ?: 0.0
        while (scope.isActive && owner.state.callId == callId) {
            delay(5_000)
            // If the peer is missing, the last level is reused, so the delta is zero and the call
            // counts as idle.
            val nowBytes = withContext(owner.dispatcher) { owner.peer?.getAudioLevel() } ?: lastBytes
            // For example, a rise from 0.1000 to 0.1003 is only 0.0003, so isActive is false.
            val isActive = nowBytes - lastBytes > 0.0005
            lastBytes = nowBytes
            if (owner.state.media == "server") {
                val connected = withContext(owner.dispatcher) { owner.peer?.isConnected() }
                owner.setConnectionState(if (connected == true) "connected" else "connecting")
            }
            owner.sendHeartbeat(callId, isActive)
            // A stateSince of 0 turns this timeout off; past 70 seconds, the call ends with
            // "network" and polling stops.
            if (owner.stateSince > 0 && System.currentTimeMillis() - owner.stateSince > 70_000) {
                owner.endListener?.invoke(callId, "network")
                return
            }
        }
    }
}
