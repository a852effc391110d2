/*
 * suspend function value that calls the manager's checkWorldGone with the stored world name; its
 * scope argument goes unused.
 */
package com.belvalor.desktop.app.servers

import kotlinx.coroutines.CoroutineScope

internal class ClearWorldState(
    private val manager: MinecraftSessionManager,
    private val worldName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.checkWorldGone(worldName)
    }
}
