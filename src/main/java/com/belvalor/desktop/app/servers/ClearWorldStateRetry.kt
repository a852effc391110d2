/*
 * behaves the same as ClearWorldState: invoke passes the stored world name to checkWorldGone and
 * ignores its scope.
 */
package com.belvalor.desktop.app.servers

import kotlinx.coroutines.CoroutineScope

internal class ClearWorldStateRetry(
    private val manager: MinecraftSessionManager,
    private val worldName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.checkWorldGone(worldName)
    }
}
