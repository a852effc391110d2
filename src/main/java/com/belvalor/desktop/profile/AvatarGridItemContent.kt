/*
 * Renders one cell of a lazy grid of avatar frames. Compose calls it with an index into items. The
 * cell matching selectedId gets a thicker amber border. Clicking any other cell starts a save with
 * that frame's id. selectedId, loading and message are states owned by the caller and shared by
 * every cell, so one loading flag gates clicks across the whole grid.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

class AvatarGridItemContent(
    private val items: List<AvatarFrameDto>,
    private val scope: CoroutineScope,
    private val api: PickleApi,
    private val controller: AppController,
    private val app: AppViewModel,
    private val selectedId: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val av = items[index]
        // Selection is read from the shared state on each recomposition, so changing selectedId
        // restyles every cell.
        val sel = av.id == selectedId.value
        val border = if (sel) 2.dp else 1.dp
        // Paired with the null indication in clickable, so clicks show no press highlight.
        val interaction = remember { MutableInteractionSource() }
        // sel and av are keys so the lambda is rebuilt when the selection moves; a stale sel would
        // let the now-selected frame be saved again.
        val clickAva = remember(scope, api, controller, app, sel, av) {
            {
                // Clicks on the selected frame, or while any save is running, are ignored; loading
                // is read at click time, so it needs no remember key.
                if (!sel && !loading.value) {
                    // Set before the save starts, so a second click during it is dropped.
                    loading.value = true
                    saveAvatar(scope, message, api, controller, selectedId, app, av.id)
                        // Cleared once the save ends, so the grid accepts clicks again.
                        .invokeOnCompletion { loading.value = false }
                }
            }
        }
        Column(
            modifier = Modifier
                .clip(AppAssets.cutLarge)
                .background(AppColors.brandSky)
                .border(border, if (sel) AppColors.warningAmber else AppColors.whiteOverlay8, AppAssets.cutLarge)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(interaction, null, onClick = clickAva)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Uses the current user's avatar rather than the item, so every cell shows the same
            // picture and only av.id varies between cells.
            val avatarUrl = DefaultArtCache.resolveUrl(controller.user.avatarUri, controller.user.avatarId)
            FramedAvatar(avatarUrl, controller.user.displayName, av.id, 72.dp)
            // A blank German name falls back to English.
            AppText(
                text = app.pickByLanguage(av.nameRu, av.nameEn, av.nameDe.ifBlank { av.nameEn }),
                style = AppTypography.bodySmall,
                color = AppColors.paleMint,
                maxLines = 1,
            )
        }
    }
}
