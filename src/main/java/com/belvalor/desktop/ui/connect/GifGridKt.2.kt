/*
 * Shows a warning-styled banner: an amber icon and a thin amber bar sit beside a bold title and a
 * green body line, followed by a close button wired to the caller's callback. Being private at top
 * level, it can only be placed by code in this file.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.IconPaths
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppIconButton

// Banner row with an icon, a divider, title and body text, and a cancel button.
@Composable
private fun ContextBanner(
    icon: IconPaths,
    title: String,
    body: String,
    cancel: String,
    onCancel: () -> Unit
) {
    // The 10dp spacing goes between the four children. Padding is asymmetric, with 14dp at the
    // start, 8dp at the end, 6dp at the top and none at the bottom.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        PkIcon(
            icon = icon,
            size = 16.dp,
            tint = AppColors.warningAmber
        )
        // The empty Box is visible only through its background, drawn as a 2dp by 30dp divider.
        Box(
            modifier = Modifier.width(2.dp).height(30.dp).background(AppColors.warningAmber)
        )
        // The weight(1f) lets the text column take all leftover width, which pushes the close
        // button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppText(
                text = title,
                style = AppTypography.bodySmall.copy(fontWeight = FontWeight.Bold),
                color = AppColors.warningAmber,
                maxLines = 1
            )
            // The body goes through renderEmojiLine rather than AppText, and no maxLines is
            // passed.
            renderEmojiLine(
                line = body,
                style = AppTypography.bodySmall,
                textColor = AppColors.successGreen
            )
        }
        // The onCancel callback is passed unchanged, so the banner keeps no dismissal state of its
        // own.
        AppIconButton(AppIcons.close, cancel, onCancel, 28.dp)
    }
}
