/*
 * Shows a load failure as a single row: the message in red on the left and a compact secondary
 * retry button on the right, on a translucent cut-corner background. The caller supplies the retry
 * action and can pass a modifier, which is applied before the card's own width, background and
 * padding.
 */
package com.belvalor.desktop.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/** A failed load: its message and a retry button. */
@Composable
fun ErrorCard(message: String, controller: AppController, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any padding it adds lies outside the
    // tinted background.
    Row(
        modifier.fillMaxWidth().background(AppColors.whiteOverlay8, AppAssets.cutMedium).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the button leaves free.
        AppText(message, AppTypography.bodyMedium, Modifier.weight(1f), color = AppColors.lightRed)
        // The retry label follows the app language, and the fixed 34 dp height keeps the button
        // shorter than a normal one.
        AppButton(
            controller.container.pickByLanguage("Повторить", "Retry", "Wiederholen"),
            onRetry,
            role = DisplayRole.Secondary,
            height = 34.dp,
            compact = true,
        )
    }
}
