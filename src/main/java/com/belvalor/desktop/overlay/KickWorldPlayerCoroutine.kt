/*
 * Sends a kick request for one player's userId in the given world, then runs the onDone callback.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import kotlinx.coroutines.CoroutineScope

internal class KickWorldPlayerCoroutine(
    private val onDone: () -> Unit,
    private val appController: AppController,
    private val world: String,
    private val dto: MinecraftWorldPlayerDto,
) {
    suspend fun CoroutineScope.invokeWithScope() {
        // Any thrown failure is caught and dropped, so onDone still runs after a failed call.
        runCatching {
            appController.container.apiClient.api.kickWorldPlayer(world, dto.userId)
        }
        onDone()
    }
}
