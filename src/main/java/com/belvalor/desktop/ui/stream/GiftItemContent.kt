package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.StreamGiftItem

/**
 * Renders one tile of a gift list, indexed into gifts. Selection is written into the shared
 * selectedGift state, so the caller observes which gift was picked.
 */
class GiftItemContent(
    private val gifts: List<StreamGiftItem>,
    private val selectedGift: MutableState<StreamGiftItem?>
) {
    @Composable
    fun GiftItem(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside gifts; the caller's item count must match gifts.size.
        val gift = gifts[index]

        Column(
            modifier = Modifier
                .width(74.dp)
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandSky)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        selectedGift.value = gift
                    }
                )
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 52dp image plus 6dp padding on each side fills the 74dp tile width exactly.
            GiftIcon(gift, Modifier.size(52.dp), false)
            // Single line so a long price cannot grow the tile height.
            AppText(
                text = gift.price.toString(),
                style = AppTypography.bodySmall.copy (
                    fontWeight = FontWeight.Bold
                ),
                color = AppColors.lightOrange,
                maxLines = 1
            )
        }
    }
}
