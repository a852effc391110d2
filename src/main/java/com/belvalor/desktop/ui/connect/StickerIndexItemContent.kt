/*
 * Draws one cell of a lazy grid for a list of integer items: a 38 dp clipped box with a hand
 * cursor and a 30 dp PickerEmoji centred inside. RenderItem reads the item at the grid index and
 * attaches a click handler built from that item and the outer callback.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.PickerEmoji
import com.belvalor.desktop.ui.theme.AppAssets

class StickerIndexItemContent(
    private val items: List<Int>,
    private val onItemClick: (String) -> Unit
) {
    @Composable
    fun RenderItem(scope: LazyGridItemScope, index: Int) {
        // The index must lie inside items, or this throws.
        val item = items[index]
        // Clicks on this cell show no ripple or highlight, because the indication is null.
        val interaction = remember { MutableInteractionSource() }
        // Keyed on the callback and the item, so the handler is rebuilt only when one of them
        // changes.
        val onClick = remember(onItemClick, item) { IndexClickAction(onItemClick, item)::invoke }
        Box(
            Modifier.size(38.dp)
                .clip(AppAssets.cutSmall)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center
        ) { PickerEmoji(item, Modifier.size(30.dp)) }
    }
}
