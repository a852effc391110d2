/*
 * Draws one cell of a lazy GIF grid. invoke takes the item at the given index, prefers its
 * animated preview URL, and shows it cropped in a fixed-height teal box with a hand cursor.
 * Clicking the box runs a handler built by GifImportLauncher from the constructor's inputs, which
 * also gets the pending flag as its loading state.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.shared.data.network.GifItem
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs shared by every cell, and invoke is called once per index, so every cell this
 * instance draws uses the same pending flag object.
 */
class GifGridItem(private val items: List<GifItem>,
    private val scope: CoroutineScope,
    private val api: PickleApi,
    private val query: String,
    private val onSelect: (Attachment.Gif) -> Unit,
    private val appController: AppController,
    private val appViewModel: AppViewModel,
    private val pending: MutableState<Boolean>,
    private val purpose: String) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
            // index must fall within items, or the list access throws.
            val item = items[index]
            // ifBlank falls back when previewGifUrl is empty or only whitespace, so "" gives
            // previewUrl.
            val previewSource = item.previewGifUrl.ifBlank { item.previewUrl }
            val interaction = remember { MutableInteractionSource() }
            // Keyed on the inputs that define the click, so the handler survives recomposition and
            // is rebuilt only when one of them, such as the item, changes.
            val onClick = remember(
                scope,
                api,
                item,
                query,
                onSelect,
                appController,
                appViewModel
            ) {
                GifImportLauncher(
                    scope = scope,
                    loading = pending,
                    api = api,
                    item = item,
                    query = query,
                    sourceId = purpose,
                    onImported = onSelect,
                    appController = appController,
                    appVm = appViewModel
                )
            }
            // indication = null turns off the press ripple, and the cell stays 112 dp tall whether
            // or not an image loads.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(112.dp)
                    .clip(AppAssets.cutSmall)
                    .background(AppColors.brandTeal)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(interactionSource = interaction, indication = null, onClick = onClick),
                contentAlignment = Alignment.TopStart
            ) {
                // When the URL does not resolve, the cell stays an empty teal box that can still
                // be clicked.
                val resolved = MediaUrlResolver.resolveMediaUrl(previewSource)
                if (resolved != null) {
                    AnimatedImage(resolved, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
    }

}
