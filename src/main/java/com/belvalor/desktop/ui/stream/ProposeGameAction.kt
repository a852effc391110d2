/*
 * Proposes a new costream game on a stream from Compose state and returns the response through
 * requireData.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.costreamgames.ProposeCostreamGameBody
import com.belvalor.shared.data.network.requireData

internal class ProposeGameAction(
    private val api: PickleApi,
    private val streamId: Long,
    private val kind: MutableState<String>,
    private val duration: MutableState<Int>,
) {
    /**
     * The state values are read when this runs, not when the action is built. Only gift_battle
     * sends the chosen duration, and other kinds send 0 seconds.
     */
    suspend fun runSuspend() =
        api.proposeCostreamGame(
            streamId,
            ProposeCostreamGameBody(
                kind = kind.value,
                durationSeconds = if (kind.value == "gift_battle") duration.value else 0,
            ),
        ).requireData()
}
