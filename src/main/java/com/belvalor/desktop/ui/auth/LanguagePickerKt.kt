/*
 * Renders a horizontal row with a globe icon followed by one clickable chip per AppLanguage entry.
 * Each chip compares its entry with app.language to pick its colors, and a click hands that entry
 * to app.changeLanguage. The selection itself lives in AppViewModel; this composable only reads it
 * and forwards clicks.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.settings.AppLanguage

/**
 * Lets callers position or size the whole row through modifier, which is applied before the row's
 * own styling.
 */
@Composable
fun LanguagePicker(app: AppViewModel, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the cut shape, and the border reuses the same
    // shape so its outline matches. Padding is applied last, so it sits inside the border.
    Row(
        modifier = modifier
            .clip(AppAssets.cutMedium)
            .background(AppColors.brandBlue.copy(alpha = 0.85f))
            .border(1.dp, AppColors.whiteOverlay15, AppAssets.cutMedium)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PkIcon(AppIcons.globe, size = 16.dp, tint = AppColors.successGreen)
        // Chips appear in the declaration order of AppLanguage, so adding an enum constant adds a
        // chip with no change here.
        AppLanguage.entries.forEach { language ->
            val selected = app.language == language
            // The label is the language code in upper case, so a code of "de" shows as "DE". The
            // selected chip uses amber with navy text, and every other chip uses teal with mint
            // text.
            AppText(
                text = language.code.uppercase(),
                style = AppTypography.bodySmall.copy(
                    color = if (selected) AppColors.brandNavy else AppColors.paleMint
                ),
                modifier = Modifier
                    .clip(AppAssets.cutMedium)
                    .background(if (selected) AppColors.warningAmber else AppColors.brandTeal)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // No check is made against the current language, so clicking the already
                        // selected chip still calls changeLanguage.
                        app.changeLanguage(language)
                    }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                maxLines = 1,
            )
        }
    }
}
