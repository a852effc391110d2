/*
 * Renders the body of one profile-effect shop card: a cropped preview image, the localized name
 * and a status line. The image source, name and status all come from the effect's fields. The
 * status branch picks a wearing label, an owned label or the price display from showEffectPreview.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.ProfileEffectDto

internal class EffectCardContent(private val appViewModel: AppViewModel, private val effect: ProfileEffectDto, private val controller: AppController) {
    @Composable
    fun EffectCard(scope: ColumnScope) {
        // Falls back to the static frame when there is no thumbnail.
        val model =
            MediaUrlResolver.resolveMediaUrl(effect.thumbnail?.takeIf { it.isNotBlank() } ?: effect.staticFrame)
        // The box is 1.3 times as wide as it is tall. It is clipped to the cutMedium shape before
        // the background is painted, so the fill follows that shape. When the resolved URL is
        // null, the box shows only that fill.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1.3f).clip(AppAssets.cutMedium).background(AppColors.brandSky).clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            model?.let { resolved ->
                AsyncImage(
                    model = resolved,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // A blank German name is replaced by the English one before the three variants are passed.
        AppText(
            appViewModel.pickByLanguage(effect.nameRu, effect.nameEn, effect.nameDe.takeIf { it.isNotBlank() } ?: effect.nameEn),
            AppTypography.labelLarge,
            maxLines = 1
        )
        // Equipped is checked first, so an effect that is both equipped and owned shows the
        // wearing label. Only effects that are neither equipped nor owned reach the price display.
        if (effect.equipped) {
            AppText(
                appViewModel.pickByLanguage("Надет", "Wearing", "Getragen"),
                AppTypography.bodySmall,
                color = AppColors.warningAmber,
                maxLines = 1
            )
        } else if (effect.owned) {
            AppText(appViewModel.pickByLanguage("Куплен", "Owned", "Gekauft"), AppTypography.bodySmall, maxLines = 1)
        } else {
            showEffectPreview(effect.price, effect.originalPrice, controller)
        }
    }
}
