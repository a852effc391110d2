/*
 * Draws one row of a world's player list for a given index. It reads the LAN room id, the world
 * name and the owner flag from its fields and state, then hands them to PlayerRow with a click
 * action tied to flagState.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.servers.LanActive
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.MinecraftWorldDto
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto

/**
 * Renders one row of the world's player list.
 */
class PlayerItemRenderer(
    private val players: List<Any?>,
    private val controller: AppController,
    private val localServer: LanActive,
    private val world: MinecraftWorldDto?,
    private val detailsState: MutableState<MinecraftWorldDetailsDto?>,
    private val flagState: MutableState<Int>
) {
    @Composable
    fun RenderPlayerItem(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the list holds anything other than MinecraftWorldPlayerDto, and an
        // out-of-range index throws as well.
        val player = players[index] as MinecraftWorldPlayerDto
        val roomId = localServer.roomId
        // A null world gives an empty name, not null.
        val name = world?.name ?: ""
        val details = detailsState.value
        // Details that are not loaded yet count as not owner.
        val isOwner = details?.isOwner ?: false
        // Without keys, remember keeps the first action built for this row across recompositions,
        // bound to the flagState of first composition.
        val onClick = remember { IncrementCounterAction(flagState) }
        PlayerRow(controller, roomId, name, player, isOwner, onClick)
    }
}
