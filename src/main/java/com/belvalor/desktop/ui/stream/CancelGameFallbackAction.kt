/*
 * Issues the same cancel call as CancelGameAction for the given stream and game, and passes the
 * API response through requireData.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.costreamgames.CostreamGame
import com.belvalor.shared.data.network.requireData

internal class CancelGameFallbackAction(
    private val api: PickleApi,
    private val streamId: Long,
    private val game: CostreamGame,
) {
    suspend fun runSuspend() =
        api.actOnCostreamGame(streamId, game.id, "cancel").requireData()
}
