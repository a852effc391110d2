package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.StreamGiftItem

/** A gift's picture, animated where it has an animated one, with its price in the corner when [showPrice]. */
@Composable
fun GiftIcon(item: StreamGiftItem, modifier: Modifier = Modifier, showPrice: Boolean = true) {
    Box(modifier) {
        AnimatedImage(item.animatedUrl.ifBlank { item.staticUrl }, Modifier.fillMaxSize())
        if (showPrice) {
            AppText(
                item.price.toString(),
                AppTypography.bodySmall.copy(fontWeight = FontWeight.Bold),
                Modifier.align(Alignment.BottomEnd),
                color = AppColors.lightOrange,
                maxLines = 1,
            )
        }
    }
}
