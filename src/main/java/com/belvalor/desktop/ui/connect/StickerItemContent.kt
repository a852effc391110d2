/*
 * Draws one sticker cell of a lazy grid: an 82 dp clipped box with a hand cursor. It shows the
 * sticker's animated image when StickerCache finds a URL for the view model's language. A click
 * sends the sticker's token to onStickerClick.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.StickerCache
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.shared.data.network.StickerDto

class StickerItemContent(
    private val items: List<StickerDto>,
    private val onStickerClick: (String) -> Unit,
    private val settings: AppViewModel
) {
    @Composable
    fun renderSticker(scope: LazyGridItemScope, index: Int) {
        // The index must lie inside items, or this throws.
        val sticker = items[index]
        val interaction = remember { MutableInteractionSource() }
        // Remembered per callback and sticker, so the same bound dispatchToken reference is reused
        // across recompositions.
        val onClick = remember(onStickerClick, sticker) { StickerClickAction(onStickerClick, sticker)::dispatchToken }
        // Padding is applied after clickable, so the whole 82 dp area takes clicks while the image
        // is inset by 4 dp.
        Box(
            Modifier.size(82.dp)
                .clip(AppAssets.cutSmall)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            // URL олдоогүй бол хоосон үлдэнэ.
            StickerCache.resolveUrl(sticker, settings.language)?.let {
                // Fills the padded area, which is 82 − 2×4 = 74 dp square.
                AnimatedImage(it, Modifier.fillMaxSize())
            }
        }
    }
}
