/*
 * Renders one player's entry in a world room: avatar, display name, handle, role badge and, for
 * anyone other than the signed-in user, a row of action buttons. A single remembered nullable
 * string records which action ("report", "kick" or "ban") is waiting for a second tap. While it is
 * set, that button's label turns into a question, and a LaunchedEffect clears it after 3.5
 * seconds. The buttons hand this state, the row's coroutine scope and, for kick and ban, the
 * onChanged callback to confirmReport, confirmKick and confirmBan.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import kotlinx.coroutines.delay
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText


    // One player's row: avatar, name, role badge, and the message, report, kick and ban actions.
    @Composable
    internal fun PlayerRow(
        controller: AppController,
        roomId: String,
        worldName: String,
        player: MinecraftWorldPlayerDto,
        amHost: Boolean,
        onChanged: () -> Unit,
    ) {
        // The container is used here only for pickByLanguage; every label passes Russian, English
        // and German variants in that order.
        val vm = controller.container
        val scope = rememberCoroutineScope()
        // A blank display name falls back to the username, so displayName "  " with username
        // "steve" shows "steve".
        val displayName = player.displayName.ifBlank { player.username }
        // Matching the signed-in user's id hides the whole action row further down, so nobody is
        // offered report, kick or ban against themselves.
        val isMe = player.userId == controller.user.userId
        val confirmState =
            remember { mutableStateOf<String?>(null) } // holds the action awaiting confirmation
        // The effect is keyed on the pending action, so each new value restarts the 3500 ms
        // countdown. Switching from "report" to "kick" before it expires gives kick a fresh full
        // timer, and the relaunch caused by resetting to null does nothing.
        LaunchedEffect(confirmState.value) {
            if (confirmState.value != null) {
                delay(3500)
                confirmState.value = null
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandSky)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FramedAvatar(
                    url = DefaultArtCache.resolveUrl(
                        player.avatarUri,
                        player.avatarId
                    ),
                    name = displayName,
                    frameId = player.avatarFrameId,
                    size = 32.dp,
                )
                // Weight 1 lets the name column take the leftover width, which pushes the role
                // badge to the row's end; single lines keep the row height fixed.
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        displayName,
                        AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        maxLines = 1,
                    )
                    // removePrefix strips at most one leading "@" before adding one, so "steve"
                    // and "@steve" both show "@steve".
                    AppText(
                        "@${player.username.removePrefix("@")}",
                        AppTypography.bodySmall,
                        maxLines = 1,
                    )
                }
                // Only the exact role "host" gets the amber owner badge; any other role value
                // shows the green in-world badge.
                AppText(
                    if (player.role == "host") vm.pickByLanguage(
                        "владелец",
                        "owner",
                        "Besitzer"
                    ) else vm.pickByLanguage("в мире", "in world", "in der Welt"),
                    AppTypography.bodySmall,
                    color = if (player.role == "host") AppColors.warningAmber else AppColors.successGreen,
                )
            }
            if (!isMe) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Messaging calls sendUserAction at once, with no confirmation step, unlike
                    // the other actions.
                    AppButton(
                        vm.pickByLanguage(
                            "Написать",
                            "Message",
                            "Schreiben"
                        ), { sendUserAction(controller, player) }, role = DisplayRole.Secondary,
                        compact = true,
                    )
                    // Because one state is shared by all buttons, at most one of report, kick and
                    // ban shows its question label at a time.
                    val reportLabel = if (confirmState.value == "report") vm.pickByLanguage(
                        "Точно?",
                        "Sure?",
                        "Sicher?"
                    ) else vm.pickByLanguage("Жалоба", "Report", "Melden")
                    AppButton(
                        reportLabel,
                        { confirmReport(scope, controller, vm, player, worldName, confirmState) },
                        role = DisplayRole.Secondary,
                        compact = true,
                    )
                    // Kick and ban appear only when the viewer hosts the room and the target is
                    // not the host, so a host is never offered them against another host-role
                    // player.
                    if (amHost && player.role != "host") {
                        val kickLabel = if (confirmState.value == "kick") vm.pickByLanguage(
                            "Выгнать?",
                            "Kick?",
                            "Rauswerfen?"
                        ) else vm.pickByLanguage("Выгнать", "Kick", "Rauswerfen")
                        AppButton(
                            kickLabel,
                            { confirmKick(scope, onChanged, controller, roomId, player, confirmState) },
                            compact = true,
                            color = AppColors.lightOrange
                        )
                        val banLabel = if (confirmState.value == "ban") vm.pickByLanguage(
                            "Забанить?",
                            "Ban?",
                            "Sperren?"
                        ) else vm.pickByLanguage("Бан", "Ban", "Sperren")
                        AppButton(
                            banLabel,
                            { confirmBan(scope, onChanged, controller, roomId, player, confirmState) },
                            compact = true,
                            color = AppColors.lightOrange
                        )
                    }
                }
            }
        }
    }
