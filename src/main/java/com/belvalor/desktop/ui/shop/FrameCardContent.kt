/*
 * Renders the body of one avatar-frame shop card: the current user's avatar inside this frame, the
 * localized frame name and a status line. The avatar image comes from the controller's user
 * through DefaultArtCache, so every frame card shows the same avatar with a different frame.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AvatarFrameDto

internal class FrameCardContent(private val controller: AppController, private val frame: AvatarFrameDto, private val appViewModel: AppViewModel) {
    @Composable
    fun FrameCard(scope: ColumnScope) {
        val model =
            DefaultArtCache.resolveUrlOrDefault(controller.user.avatarUri, controller.user.avatarId)
        // Passes the frame id and a fixed 84 dp size along with the avatar model and display name.
        FramedAvatar(model, controller.user.displayName, frame.id, Dp(84.0f))
        AppText(
            appViewModel.pickByLanguage(frame.nameRu, frame.nameEn, frame.nameDe.takeIf { it.isNotBlank() } ?: frame.nameEn),
            AppTypography.labelLarge,
            maxLines = 1
        )
        // Equipped wins over owned. Only frames that are neither equipped nor owned show the
        // price, through the same showEffectPreview call the effect cards use.
        if (frame.equipped) {
            AppText(
                appViewModel.pickByLanguage("Надета", "Wearing", "Getragen"),
                AppTypography.bodySmall,
                color = AppColors.warningAmber,
                maxLines = 1
            )
        } else if (frame.owned) {
            AppText(appViewModel.pickByLanguage("Куплена", "Owned", "Gekauft"), AppTypography.bodySmall, maxLines = 1)
        } else {
            showEffectPreview(frame.price, frame.originalPrice, controller)
        }
    }
}
