/*
 * Renders the world tab for the active session. While a session exists, it polls the server for
 * the world's details every five seconds and shows the name, version, player count, description,
 * community card and a lazy player list. Otherwise it shows a localized hint to join a world. The
 * details live in state keyed by the room id. Changing playersTick restarts the polling loop, so a
 * fetch happens at once rather than at the next five-second step.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.servers.WorldCommunityCard
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.delay
import com.belvalor.desktop.ui.components.SectionTitle


    @Composable
    internal fun worldTab(controller: AppController) {
    val container = controller.container
    val session = controller.sessionManager.activeSession
    if (session != null) {
        val roomId = session.roomId
        // Keyed by roomId, so switching rooms drops the previous room's details. Until the first
        // fetch succeeds, the header falls back to the session's world name.
        val details = remember(roomId) { mutableStateOf<MinecraftWorldDetailsDto?>(null) }
        val playersTick = remember { mutableStateOf(0) }
        val tick0 = playersTick.value
        // Poll the world details every five seconds; failed requests keep the last known value.
        LaunchedEffect(roomId, tick0) {
            // The loop ends only when the effect is cancelled, which happens when this composable
            // leaves the composition or roomId or tick0 changes.
            while (true) {
                runCatching { controller.container.apiClient.api.minecraftWorldDetails(session.roomId).requireData() }
                    .onSuccess { details.value = it }
                delay(5000)
            }
        }

        val currentDetails = details.value
        val world = currentDetails?.world
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AppText(text = world?.name ?: session.worldName, style = AppTypography.headlineMedium, maxLines = 1)
            // With version "1.20" and 3 players in English, the line reads "1.20 · players: 3". A
            // blank version is dropped, and before any details load the count shows 0.
            AppText(
                text = listOfNotNull(
                    world?.version?.takeIf { it.isNotBlank() },
                    container.pickByLanguage("игроков: ${details.value?.players?.size ?: 0}", "players: ${details.value?.players?.size ?: 0}", "Spieler: ${details.value?.players?.size ?: 0}"),
                ).joinToString(" · "),
                style = AppTypography.bodySmall,
            )
            if (world?.description?.isNotBlank() == true) {
                AppText(text = world?.description.orEmpty(), style = AppTypography.bodyMedium, maxLines = 3)
            }
            // isOwner is passed as false while details are still unknown.
            world?.community?.let { community ->
                WorldCommunityCard(
                    controller,
                    session.roomId,
                    community,
                    details.value?.isOwner == true,
                )
            }
            SectionTitle(container.pickByLanguage("Кто в мире", "Who is in the world", "Wer ist in der Welt"))

            // details is the state holder, not its value, so as a key it changes only with roomId.
            // A fetched world unequal to the previous one rebuilds the list content.
            val playerItems: LazyListScope.() -> Unit = remember(details, controller, session, world) {
                {
                    addPlayerItems(
                        details,
                        controller,
                        session,
                        world,
                        playersTick,
                        this,
                    )
                }
            }
            // weight(1f) gives the list the height left after the header rows, so it scrolls
            // within the column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = playerItems,
            )
        }
    } else {
        // pickByLanguage receives Russian, English and German text in that order, as in the other
        // calls here.
        AppText(
            text = container.pickByLanguage(
                "Ты сейчас не в мире. Зайди в мир на вкладке «Серверы».",
                "You are not in a world now. Join one on the Servers page.",
                "Du bist gerade in keiner Welt. Tritt auf der Server-Seite einer bei.",
            ),
            style = AppTypography.bodyMedium,
        )
    }
}
