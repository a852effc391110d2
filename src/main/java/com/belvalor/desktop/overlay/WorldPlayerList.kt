/*
 * Adds one row per player of the loaded world details to a lazy list. Each row shows a marker
 * glyph, the player's name, a guest tag when the player is the LAN server's connected guest, the
 * product they use, and an owner tag for the controller's current user. The rows come from the
 * details held in the state passed in, so they follow whatever that state holds.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.servers.LanActive
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.MinecraftWorldDto

// Lists the players of the selected world, keyed by user id.
private fun worldPlayerList(
    state: MutableState<MinecraftWorldDetailsDto?>,
    controller: AppController,
    lanActive: LanActive,
    world: MinecraftWorldDto,
    kickTarget: MutableState<String?>,
    scope: LazyListScope
) {
    // With no details loaded yet, the list is empty and no rows are drawn.
    val players = worldDetails(state)?.players ?: emptyList()
    // Lazy list keys must be unique, so two players with the same userId in one list would fail at
    // runtime.
    scope.items(players, key = { it.userId }) { player ->
        val isGuest = lanActive.server.guestConnectedUser?.id == player.userId
        // isGuest is false when no guest is connected, since a null id never equals a player id.
        val isOwner = player.userId == controller.user.userId

        // Each row is a blue card with cut corners and a faint outline, inset from the list edges.
        Box(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 3.dp)
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandBlue)
                .border(1.dp, AppColors.whiteOverlay15.copy(alpha = 0.3f), AppAssets.cutSmall)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("⬡ ", fontSize = 11.sp, color = AppColors.warningAmber)
                // For example, a connected guest who is also the current user, with no product,
                // reads "Steve [GUEST] • Used By: ??? • OWNER".
                Text(
                    buildString {
                        append(player.username)
                        if (isGuest) append(" [GUEST]")
                        append(" • Used By: ${player.product ?: "???"}")
                        if (isOwner) append(" • OWNER")
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Returns the state's current value, which is null while no details are loaded.
 */
private fun worldDetails(state: MutableState<MinecraftWorldDetailsDto?>): MinecraftWorldDetailsDto? =
    state.value
