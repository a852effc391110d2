/*
 * Defines two picker composables: a tab button that takes an equal share of its row, and a sticker
 * grid. The grid starts a pack refresh, flattens every pack's stickers into one list, and shows a
 * loading label while that list is empty. Otherwise it lays the stickers out in an adaptive grid,
 * with item creation left to addStickerItems.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.net.StickerCache
import com.belvalor.desktop.ui.theme.AppColors

@Composable
internal fun RowScope.PickerTabButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val tabShape = AppAssets.cutSmall
    Box(
        modifier = Modifier.weight(1f)
            .height(32.dp)
            .clip(tabShape)
            .background(if (selected) AppColors.lightYellow.copy(alpha = 0.14f) else Color.Transparent)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            label,
            AppTypography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            color = if (selected) AppColors.lightYellow else AppColors.warningAmber,
            maxLines = 1,
        )
    }
}

@Composable
internal fun StickerGrid(controller: AppController, onSelect: (String) -> Unit) {
    val container = controller.container
    // Keyed on Unit, so the refresh runs once when the grid enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { StickerCache.refreshPacks(container.apiClient.api) }
    val packs = StickerCache.packs
    val flat = packs.flatMap { it.stickers }
    // An empty list shows the loading text, even after packs have loaded if none of them holds a
    // sticker.
    if (flat.isEmpty()) {
        AppText(container.pickByLanguage("Загрузка…", "Loading…", "Laden…"), AppTypography.bodyMedium, modifier = Modifier.padding(14.dp))
        return
    }
    // Fits as many columns of at least 82dp as the width allows. For example, 400dp minus 12dp
    // padding leaves 388dp, which gives 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(82.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
    ) {
        // The grid scope is passed explicitly as this.
        addStickerItems(flat, onSelect, container, this)
    }
}
