package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.shared.data.network.costreamgames.CostreamGameSnapshot
import com.belvalor.shared.data.network.costreamgames.GameVoteBody
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The costream's game on stream [streamId]: a host proposes, answers and cancels; everyone pulls in a tug of war. */
@Composable
fun CostreamGamePanel(controller: AppController, streamId: Long, isHost: Boolean) {
    val app = controller.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    var snapshot by remember(streamId) { mutableStateOf(CostreamGameSnapshot()) }
    val kind = remember { mutableStateOf(CostreamGamesUtils.gameKinds.first()) }
    val duration = remember { mutableStateOf(CostreamGamesUtils.durationOptions.first()) }
    LaunchedEffect(streamId) {
        while (true) {
            runCatching { api.costreamGame(streamId).requireData() }.onSuccess { snapshot = it }
            delay(1_000)
        }
    }
    fun run(block: suspend () -> CostreamGameSnapshot) {
        scope.launch {
            runCatching { block() }.onSuccess { snapshot = it }.onFailure { controller.showToast(it.userFacingMessage(app.language)) }
        }
    }
    SectionTitle(app.pickByLanguage("Игра", "Game", "Spiel"))
    val game = snapshot.game
    val now = System.currentTimeMillis()
    when (game?.status) {
        "pending" -> {
            AppText("${game.kind} · ${CostreamGamesUtils.formatMinutesSeconds(CostreamGamesUtils.secondsRemaining(game, now))}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isHost && game.startedBy != controller.user.userId) {
                    AppButton(app.pickByLanguage("Принять", "Accept", "Annehmen"), { run { AcceptGameAction(api, streamId, game).runSuspend() } }, compact = true)
                    AppButton(app.pickByLanguage("Отклонить", "Decline", "Ablehnen"), { run { DeclineGameAction(api, streamId, game).runSuspend() } }, role = DisplayRole.Secondary, compact = true)
                }
                if (isHost) AppButton(app.pickByLanguage("Отменить", "Cancel", "Abbrechen"), { run { CancelGameAction(api, streamId, game).runSuspend() } }, role = DisplayRole.Secondary, compact = true)
            }
        }
        "active" -> {
            val (left, right) = CostreamGamesUtils.formatScores(game)
            StatLine("${game.leftName} — ${game.rightName}", "$left : $right")
            AppText(CostreamGamesUtils.formatMinutesSeconds(CostreamGamesUtils.secondsRemaining(game, now)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (game.kind == "tug_of_war") {
                    AppButton("← ${game.leftName}", { run { api.actOnCostreamGame(streamId, game.id, "vote", GameVoteBody(0)).requireData() } }, compact = true)
                    AppButton("${game.rightName} →", { run { api.actOnCostreamGame(streamId, game.id, "vote", GameVoteBody(1)).requireData() } }, compact = true)
                }
                if (isHost) AppButton(app.pickByLanguage("Отменить", "Cancel", "Abbrechen"), { run { CancelGameAction(api, streamId, game).runSuspend() } }, role = DisplayRole.Secondary, compact = true)
            }
        }
        else -> {
            if (game?.status == "finished") {
                val winner = when (game.winnerStreamId) {
                    game.leftStreamId -> game.leftName
                    game.rightStreamId -> game.rightName
                    else -> app.pickByLanguage("ничья", "a draw", "unentschieden")
                }
                StatLine(app.pickByLanguage("Итог", "Result", "Ergebnis"), winner)
            }
            if (isHost) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CostreamGamesUtils.gameKinds.forEach { FilterChip(it, kind.value == it) { kind.value = it } }
                }
                if (kind.value == "gift_battle") {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CostreamGamesUtils.durationOptions.forEach {
                            FilterChip(CostreamGamesUtils.formatMinutesSeconds(it), duration.value == it) { duration.value = it }
                        }
                    }
                }
                AppButton(app.pickByLanguage("Предложить игру", "Propose a game", "Spiel vorschlagen"), { run { ProposeGameAction(api, streamId, kind, duration).runSuspend() } }, compact = true)
            }
        }
    }
}
