/*
 * Draws one lazy-list row for a world hosted by a friend, picked from items by index. The host is
 * matched to the chat friends list by user id. If a match is found, the friend's name and avatar
 * are used, otherwise the host name from the world entry. Clicking the row stores a local address
 * built from the room id as the view model's pending address.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.servers.ServersViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PlayingWorldDto
import com.belvalor.desktop.ui.components.AppAvatar

/** A friend hosting a local world; clicking it passes the `local:<roomId>` address to the view model. */
class WorldListItemContent(
    private val items: List<PlayingWorldDto>,
    private val appController: AppController,
    private val viewModel: ServersViewModel,
) {
    @Composable
    fun renderWorld(item: LazyItemScope, index: Int) {
        val w = items[index]
        // firstOrNull gives null when the host is not in the friends list, so each use below falls
        // back to fields of the world entry.
        val friend = appController.chat.friends.firstOrNull { it.userId == w.userId }
        // The click uses a remembered interaction source with no indication, so a press shows no
        // visual feedback. Clip comes before background so the fill follows the cut shape.
        Row(
            modifier = Modifier.clip(AppAssets.cutMedium).background(AppColors.brandSky).pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { viewModel.pendingAddress = "local:" + w.roomId }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val avatar = friend?.let { DefaultArtCache.resolveUrl(it.avatarUri, it.avatarId) }
            AppAvatar(avatar, friend?.displayName ?: w.hostName, 26.dp)
            Column {
                AppText(friend?.displayName ?: w.hostName, style = AppTypography.bodySmall.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
                // For example, a world named Forest with 3 of 8 players renders as "Forest · 3/8".
                AppText("${w.worldName} · ${w.players}/${w.maxPlayers}", style = AppTypography.bodySmall.copy(fontSize = 11.sp), maxLines = 1)
            }
        }
    }
}
