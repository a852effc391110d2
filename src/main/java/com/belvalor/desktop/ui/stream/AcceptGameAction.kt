/*
 * Sends the accept action for one costream game on a stream and passes the API response through
 * requireData before returning it.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.costreamgames.CostreamGame
import com.belvalor.shared.data.network.requireData

internal class AcceptGameAction(
    private val api: PickleApi,
    private val streamId: Long,
    private val game: CostreamGame,
) {
    suspend fun runSuspend() =
        api.actOnCostreamGame(streamId, game.id, "accept").requireData()
}
