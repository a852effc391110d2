/*
 * Renders one shop grid cell by reading the avatar frame at the given index and building a
 * selection action that writes into the shared selected-frame state. It then hands the equipped
 * flag, that action and a FrameCardContent body to FrameCard. The list, selection state,
 * controller and view model belong to the instance and are shared by every cell it renders.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AvatarFrameDto

internal class ShopGridItemContent(
    private val items: List<AvatarFrameDto>,
    private val selectedFrame: MutableState<AvatarFrameDto?>,
    private val controller: AppController,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun GridItem(scope: LazyGridItemScope, index: Int) {
        val dto = items[index]
        val equipped = dto.equipped
        // Keyed on the dto, so the action object survives recompositions and is rebuilt only when
        // the cell shows a different frame.
        val onSelect = remember(dto) { SelectFrameAction(dto, selectedFrame) }
        FrameCard(equipped, onSelect) { FrameCardContent(controller, dto, viewModel).FrameCard(this) }
    }
}
