/*
 * Draws one cell of a game picker grid: the game's tile and title, with an amber cut border when
 * the game's id is in the shared selection list. A click runs a ToggleGameSelection that writes a
 * new list into selectedGames, and the recomposition that follows redraws the border.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.PkPicture
import com.belvalor.desktop.ui.util.parseColorOrNull
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.desktop.ui.components.AppText

/**
 * visibleGames is indexed by grid position, while selectedGames holds game ids, not positions.
 */
class GameGridItem(
    private val visibleGames: List<StreamGameDto>,
    private val selectedGames: MutableState<List<String>>,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun LazyGridItemScope.renderGameItem(gameIndex: Int) {
        // An index outside visibleGames throws, so the grid's item count must match this list's
        // size.
        val gameDto = visibleGames[gameIndex]
        val isSelected = selectedGames.value.contains(gameDto.id)
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on isSelected because the toggle captures that flag when it is built; a stale one
        // would append an already selected id again or fail to remove it.
        val onToggle = remember(isSelected, gameDto) { ToggleGameSelection(isSelected, gameDto, selectedGames) }
        // Clip comes first so the border follows the cut shape; padding sits inside the clickable
        // area, so the gap around the tile also takes clicks, and indication = null shows no press
        // effect.
        val padding = Modifier.clip(AppAssets.cutMedium)
            .then(if (isSelected) Modifier.border(2.dp, AppColors.warningAmber, AppAssets.cutMedium) else Modifier)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onToggle)
            .padding(6.dp)
        androidx.compose.foundation.layout.Column(
            padding,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            gameTile(
                gameDto.cover,
                gameDto.badge,
                gameDto.color,
                72.dp,
            )
            // A blank German name falls back to English, e.g. nameDe "" and nameEn "Chess" give
            // "Chess"; that result is the third choice passed to pickByLanguage.
            val gameTitle = gameDto.nameDe.ifBlank { gameDto.nameEn }
            AppText(
                viewModel.pickByLanguage(gameDto.nameRu, gameDto.nameEn, gameTitle),
                style = AppTypography.bodySmall,
                color = AppColors.paleMint,
                maxLines = 1,
            )
        }
    }
}

/** A game's cover, or its badge on the game's colour when there is no cover. */
@Composable
internal fun gameTile(cover: String, badge: String, color: String, size: Dp) {
    // Clip precedes background so the fill takes the cut shape; a colour string that
    // parseColorOrNull cannot read falls back to brandTeal.
    Box(
        Modifier.size(size).clip(AppAssets.cutMedium).background(parseColorOrNull(color) ?: AppColors.brandTeal),
        contentAlignment = Alignment.Center,
    ) {
        val url = MediaUrlResolver.resolveMediaUrl(cover)
        if (url != null) {
            PkPicture(url, Modifier.fillMaxSize())
        } else {
            AppText(badge, AppTypography.titleMedium, color = AppColors.paleMint, maxLines = 1)
        }
    }
}
