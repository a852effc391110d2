/*
 * Renders one cell of a gift grid from a list of gifts, highlighting the gift held in shared
 * selection state and colouring its price by whether the wallet balance meets it. Clicking a cell
 * writes that gift into the same selection state through SelectGiftAction, so every cell reading
 * that state recomposes. Names follow the app language, with German falling back to English.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.shop.ShopItemFilter
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.stream.showGiftArt
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.StreamGiftItem

@Suppress("ParameterName")
class GiftGridItem(
    private val gifts: List<StreamGiftItem>,
    private val appController: AppController,
    private val selectedGift: MutableState<StreamGiftItem?>,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        // An out-of-range index throws, so the grid's item count must not exceed gifts.size.
        val item = gifts[index]
        // Selection matches by code, not identity, so a gift reloaded as a new object stays
        // selected, and duplicate codes would highlight every matching cell.
        val selected = selectedGift.value?.code == item.code
        // Only affects the price colour; an unaffordable gift can still be clicked and selected.
        val affordable = ShopItemFilter.isAtLeast(appController.walletCoins, item.price)
        Column(
            modifier = Modifier
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandSky)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) AppColors.successGreen else AppColors.whiteOverlay8,
                    shape = AppAssets.cutMedium,
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .let { base ->
                    val source = remember { MutableInteractionSource() }
                    // Keyed on item so a reused grid slot showing a different gift gets a new
                    // action instead of selecting the stale one.
                    val action = remember(item) { SelectGiftAction(item, selectedGift) }
                    // Setting indication to null removes press feedback; the border width and
                    // colour above show the selection instead.
                    base.clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = action,
                    )
                }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            showGiftArt(item, Modifier.size(60.dp), selected)
            // The German name falls back to English when blank; the Russian and English names are
            // passed as they are.
            AppText(
                text = viewModel.pickByLanguage(ru = item.nameRu, en = item.nameEn, de = item.nameDe.ifBlank { item.nameEn }),
                style = AppTypography.bodySmall,
                color = AppColors.paleMint,
                maxLines = 1,
            )
            AppText(
                text = item.price.toString(),
                style = AppTypography.bodySmall.copy(fontWeight = FontWeight.Bold),
                color = if (affordable) AppColors.lightYellow else AppColors.lightRed,
                maxLines = 1,
            )
        }
    }
}
