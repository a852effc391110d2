package com.belvalor.desktop.app.servers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

/**
 * tells the backend the room has gone, waiting no longer than 3s.
 * yields null when the call does not finish in time.
 */
internal class CloseWorldTimeout(
    private val manager: MinecraftSessionManager,
    private val session: LanActive,
) : suspend (CoroutineScope) -> Response<Unit>? {
    /**
     * On timeout the call is cancelled and null is returned, so callers must handle a missing
     * Response.
     */
    override suspend fun invoke(scope: CoroutineScope): Response<Unit>? =
        withTimeoutOrNull(3_000) {
            // The network call runs on the IO dispatcher so it never blocks the caller's thread.
            withContext(Dispatchers.IO) { manager.appState.apiClient.api.closeMinecraftWorld(session.roomId) }
        }
}
