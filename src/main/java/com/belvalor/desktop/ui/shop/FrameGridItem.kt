/*
 * Renders one card in a lazy grid of stream frames, picking the frame from a fixed list by its
 * grid index. Each card shows a 16:9 preview area, the localized frame name, a status line and one
 * action button. All three depend on the same equipped and owned flags of the frame. Localized
 * text comes from viewModel.pickByLanguage, which is given Russian, English and German variants in
 * that order. The enabled state of each button is read from store.isLoading and
 * controller.walletCoins during composition, and each click is handed to an action object built
 * from store and the frame.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.shop.ShopItemFilter
import com.belvalor.desktop.app.shop.StoreViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.avatarframes.StreamFrameDto
import com.belvalor.desktop.ui.components.AppButton

/**
 * Holds the dependencies shared by every card. invoke indexes frames directly, so the list must
 * cover every index the grid asks for.
 */
internal class FrameGridItem(
    private val frames: List<StreamFrameDto>,
    private val viewModel: AppViewModel,
    private val store: StoreViewModel,
    private val controller: AppController,
) {
    /**
     * Lets an instance be called like a grid item lambda, for example item(scope, index), and
     * passes straight through to ItemContent.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        ItemContent(scope, index)
    }

    @Composable
    private fun ItemContent(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside frames throws IndexOutOfBoundsException, because nothing here checks
        // the bounds.
        val dto = frames[index]
        // A null equipped flag counts as not equipped, and the owned checks below treat null the
        // same way.
        val equipped = dto.equipped == true
        val cardShape = AppAssets.cutLarge
        // Equipped cards get a 2.dp amber border and all other cards get a 1.dp faint border. The
        // same cardShape is passed to both clip and border, so the outline follows the clipped
        // corners.
        Column(
            Modifier
                .clip(cardShape)
                .background(AppColors.brandBlue)
                .border(
                    if (equipped) {
                        2.dp
                    } else {
                        1.dp
                    },
                    if (equipped) {
                        AppColors.warningAmber
                    } else {
                        AppColors.whiteOverlay8
                    },
                    cardShape,
                ).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // aspectRatio takes the height from the full width, so a card 320.dp wide gets a
            // preview 180.dp tall. The gradient fills any area that no image covers.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16 / 9f)
                        .clip(AppAssets.cutMedium)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF1B2A3A),
                                    Color(0xFF0E1A12),
                                    Color(0xFF2A1830),
                                ),
                            ),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // Box draws its children in order, so this faint label sits underneath the image.
                // It shows only where no image is drawn, for example when no media URL resolves.
                AppText(
                    text = viewModel.pickByLanguage("Твой эфир", "Your stream", "Dein Stream"),
                    style = AppTypography.bodyMedium,
                    color = Color.White.copy(alpha = 0.35f),
                )
                // The image is added only when the resolver returns a non-null URL. A missing
                // landscapeUrl is passed on as an empty string rather than skipped.
                val mediaUrl = MediaUrlResolver.resolveMediaUrl(dto.landscapeUrl ?: "")
                if (mediaUrl != null) {
                    // FillBounds stretches the image to the 16:9 box without keeping the image's
                    // own proportions.
                    AsyncImage(
                        model = mediaUrl,
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // The text column gets weight(1f), so it takes whatever width the button leaves. A
            // long name is therefore cut to one line instead of pushing the button out of the
            // card.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        text =
                            viewModel.pickByLanguage(
                                dto.nameRu ?: "",
                                dto.nameEn ?: "",
                                // A missing or blank German name falls back to the English one
                                dto.nameDe?.takeIf { it.isNotBlank() } ?: dto.nameEn ?: "",
                            ),
                        style = AppTypography.labelLarge,
                        maxLines = 1,
                    )
                    // The status line uses the same priority as the button below: equipped first,
                    // then owned, then the price preview for frames not yet bought.
                    if (equipped) {
                        AppText(
                            text =
                                viewModel.pickByLanguage(
                                    "Надета, будет в следующем эфире",
                                    "Wearing, in your next stream",
                                    "Getragen, im nächsten Stream",
                                ),
                            style = AppTypography.bodySmall,
                            color = AppColors.warningAmber,
                            maxLines = 1,
                        )
                    } else if (dto.owned == true) {
                        AppText(
                            text = viewModel.pickByLanguage("Куплена", "Owned", "Gekauft"),
                            style = AppTypography.bodySmall,
                            maxLines = 1,
                        )
                    } else {
                        // A missing price is shown as 0, which matches the value the Buy button
                        // compares against the wallet.
                        showEffectPreview(
                            price = dto.price ?: 0,
                            originalPrice = 0,
                            controller = controller,
                        )
                    }
                }
                when {
                    // Branch order matters: equipped is checked before owned. Every button is
                    // disabled while store.isLoading. The Buy button also requires
                    // ShopItemFilter.isAtLeast(controller.walletCoins, price), with a missing price
                    // counting as 0.
                    equipped ->
                        AppButton(
                            text = viewModel.pickByLanguage("Снять", "Take off", "Ablegen"),
                            onClick = FrameSelectAction(store, dto),
                            enabled = !store.isLoading,
                            height = 32.dp,
                            role = DisplayRole.Secondary,
                        )

                    // This branch is reached only for frames that are owned but not equipped,
                    // because the equipped branch is tested first.
                    dto.owned == true ->
                        AppButton(
                            text = viewModel.pickByLanguage("Надеть", "Put on", "Anlegen"),
                            onClick = FrameDeselectAction(store, dto),
                            enabled = !store.isLoading,
                            height = 32.dp,
                        )

                    else ->
                        AppButton(
                            text = viewModel.pickByLanguage("Купить", "Buy", "Kaufen"),
                            onClick = FrameApplyAction(store, dto),
                            enabled =
                                !store.isLoading &&
                                    ShopItemFilter.isAtLeast(controller.walletCoins, dto.price ?: 0),
                            height = 32.dp,
                        )
                }
            }
        }
    }
}
