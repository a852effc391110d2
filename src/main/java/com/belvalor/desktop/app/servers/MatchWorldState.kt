package com.belvalor.desktop.app.servers

import kotlinx.coroutines.CoroutineScope

/**
 * puts the new status on the active session if it belongs to this room;
 * any other active session is cleared.
 */
internal class MatchWorldState(
    private val manager: MinecraftSessionManager,
    private val status: LanStatus,
    private val roomId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null active session or one from another room becomes null, so the session is cleared.
        manager.activeSession = manager.activeSession?.takeIf { it.roomId == roomId }?.copy(status = status)
    }
}
