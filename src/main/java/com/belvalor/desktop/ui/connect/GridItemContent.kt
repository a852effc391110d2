/*
 * Draws one cell of a lazy emoji-picker grid. The Int at the cell's index in values picks the
 * PickerEmoji shown in a 42dp clipped box with a hand cursor and no press indication. A click runs
 * a SelectAndDismiss built from onSelect, that value and onDismiss.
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

internal class GridItemContent(
    private val values: List<Int>,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {

    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        // The index must be below values.size, so the grid's item count has to match this list.
        val value = values[index]
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on both callbacks and the value, so the click handler is rebuilt only when one of
        // them changes.
        val onClick = remember(onSelect, value, onDismiss) { SelectAndDismiss(onSelect, value, onDismiss) }
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(AppAssets.cutSmall)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The emoji comes from the stored value, not the grid position: with values [5, 9],
            // cell 1 shows emoji 9.
            PickerEmoji(index = value, modifier = Modifier.size(32.dp))
        }
    }
}
