package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val style = AppTypography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
    val textColor = if (selected) AppColors.infoBlue else AppColors.successGreen
    // The selected chip uses a translucent tint of its text colour, so the text stays readable
    // against it.
    val background = if (selected) AppColors.infoBlue.copy(alpha = 0.14f) else AppColors.darkSlate
    AppText(
        text,
        style,
        Modifier
            .clip(AppAssets.cutSmall)
            .background(background)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = textColor,
        maxLines = 1,
    )
}
