/*
 * Renders one announcement from an AnnouncementDto as an amber card that caps its width at 640dp.
 * Title, text and link button each come from the DTO, with localized fallbacks for a blank title
 * or button label. The close box hands dismissal to AppController, and the link button appears
 * only when UrlHelper.isHttpsUrl accepts the trimmed URL.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AnnouncementDto
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Card showing an [AnnouncementDto]: a title with a dismiss button, optional
 * text and an optional button that opens the announcement's link.
 */
@Composable
fun AnnouncementCard(dto: AnnouncementDto, model: AppController) {
    // The controller's container is passed both to pickByLanguage for the fallback title and to
    // UrlHelper.openLinkLabel for the fallback button label.
    val language = model.container
    // Read during composition, because a CompositionLocal's current value cannot be read inside
    // the onClick lambda.
    val uriHandler = LocalUriHandler.current
    // The same cutLarge shape is used for clip and border so the outline follows the clipped
    // corners.
    Column(
        modifier = Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .clip(AppAssets.cutLarge)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        AppColors.warningAmber.copy(alpha = 0.22f),
                        AppColors.warningAmber.copy(alpha = 0.07f),
                    )
                )
            )
            .border(1.dp, AppColors.warningAmber.copy(alpha = 0.45f), AppAssets.cutLarge)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PkIcon(AppIcons.volume2, 20.dp, AppColors.warningAmber)
            // weight(1f) gives the title the remaining row width, which pushes the close box to
            // the far end.
            AppText(
                text = dto.title.ifBlank {
                    // A title that is empty or only whitespace is replaced by this localized word.
                    language.pickByLanguage("Объявление", "Announcement", "Ankündigung")
                },
                style = AppTypography.labelLarge.copy(fontSize = 15.sp),
                modifier = Modifier.weight(1f)
            )
            // A 26dp hit area around the 16dp close icon; the click only calls dismissAnnouncement
            // on the model.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(AppAssets.cutLarge)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { model.dismissAnnouncement() },
                contentAlignment = Alignment.Center
            ) {
                PkIcon(AppIcons.close, 16.dp, Color.White.copy(alpha = 0.75f))
            }
        }
        if (dto.text.isNotBlank()) {
            AppText(text = dto.text, style = AppTypography.bodyLarge)
        }
        // Trimmed once, so the same string is both validated and opened.
        val buttonUrl = dto.buttonUrl.trim()
        if (UrlHelper.isHttpsUrl(buttonUrl)) {
            // runCatching discards any exception thrown by openUri, so a failed open does nothing
            // visible instead of crashing the UI.
            AppButton(
                text = dto.buttonText.ifBlank { UrlHelper.openLinkLabel(buttonUrl, language) },
                onClick = { runCatching { uriHandler.openUri(buttonUrl) } },
                modifier = Modifier.fillMaxWidth(),
                height = 38.dp
            )
        }
    }
}
