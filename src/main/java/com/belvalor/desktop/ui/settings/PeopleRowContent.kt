/*
 * Draws one person row: an avatar next to a single line of subtitle text, centred vertically with
 * 8 dp between them.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppAvatar

internal class PeopleRowContent(
    private val title: String?,
    private val subtitle: String,
) {
    @Composable
    fun content() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The avatar gets both the nullable title and the subtitle, at 28 dp.
            AppAvatar(title, subtitle, 28.dp)
            // Only the subtitle is drawn as text, so the title appears only through the avatar.
            AppText(subtitle, AppTypography.bodyMedium, color = AppColors.paleMint, maxLines = 1)
        }
    }
}
