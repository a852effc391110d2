package com.belvalor.desktop.app.servers

import kotlinx.coroutines.CoroutineScope

/**
 * puts the new status on the active session if it belongs to this room;
 * any other active session is cleared.
 */
internal class MatchWorldStateRetry(
    private val manager: MinecraftSessionManager,
    private val status: LanStatus,
    private val roomId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Behaves the same as MatchWorldState: another room's session, or none, is replaced by null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The active session is read once, so the room check and the copy act on the same
        // snapshot.
        val current = manager.activeSession
        manager.activeSession = current?.takeIf { it.roomId == roomId }?.copy(status = status)
    }
}
