/*
 * Builds a fixed 380 by 420 dp popup picker: a row of tab buttons above a content area that shows
 * an emoji grid, a sticker grid or a GIF grid. The selected tab is local remembered state and
 * starts on emoji. The emoji tab is always offered, while the sticker and GIF tabs depend on their
 * flags. Each grid reports a pick through its own callback, so the caller decides what a selection
 * does.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors

@Composable
internal fun MediaPicker(
    controller: AppController,
    gifsAllowed: Boolean,
    stickersAllowed: Boolean,
    purpose: String,
    onEmoji: (String) -> Unit,
    onSticker: (String) -> Unit,
    onGif: (Attachment.Gif) -> Unit,
) {
    val container = controller.container
    // remember keeps the chosen tab across recompositions of this picker.
    var tab by remember { mutableStateOf(PickerTab.Emoji) }

    // clip comes before background so the fill follows the cutMedium shape, and the border is
    // drawn with that same shape.
    Column(
        modifier =
            Modifier.width(380.dp)
                .height(420.dp)
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandSky)
                .border(1.dp, AppColors.whiteOverlay15, AppAssets.cutMedium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PickerTabButton(
                label = container.pickByLanguage("Эмодзи", "Emoji", "Emoji"),
                selected = tab == PickerTab.Emoji,
                onClick = { tab = PickerTab.Emoji },
            )
            // Without this flag the sticker button is not shown, so the user can only reach the
            // sticker grid through this button.
            if (stickersAllowed) {
                PickerTabButton(
                    label = container.pickByLanguage("Стикеры", "Stickers", "Sticker"),
                    selected = tab == PickerTab.Stickers,
                    onClick = { tab = PickerTab.Stickers },
                )
            }
            if (gifsAllowed) {
                PickerTabButton(
                    label = "GIF",
                    selected = tab == PickerTab.Gifs,
                    onClick = { tab = PickerTab.Gifs },
                )
            }
        }
        // weight(1f) gives this box whatever height is left in the 420 dp column below the tab
        // row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // Adaptive(38.dp) fits as many columns of at least 38 dp as the width allows: 380
                // minus 12 dp of padding leaves 368 dp, and 368 / 38 is about 9.7, so the grid has
                // 9 columns.
                PickerTab.Emoji ->
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(38.dp),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
                    ) {
                        // The grid scope is passed in explicitly, so addNumberGrid adds its items
                        // to this LazyVerticalGrid.
                        addNumberGrid(onEmoji, this)
                    }
                PickerTab.Stickers -> StickerGrid(controller = controller, onSelect = onSticker)
                // Of the three grids, only the GIF grid receives purpose.
                PickerTab.Gifs -> GifGrid(controller = controller, purpose = purpose, onSelect = onGif)
            }
        }
    }
}
