/*
 * Builds the app's clickable controls: a filled button, a variant whose width is weighted inside a
 * row, a text-only button and an icon button. They all follow one pattern. A Box modifier chain
 * draws the control at half alpha when it is disabled and switches the hover cursor between hand
 * and default. Clicks go through clickable(enabled = …), so a disabled control still draws but
 * ignores input. Labels are drawn with AppText and icons with PkIcon.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    role: DisplayRole = DisplayRole.Primary,
    enabled: Boolean = true,
    height: Dp = 40.dp,
    compact: Boolean = false,
    color: Color? = null,
    fillWidth: Boolean = false,
    singleLine: Boolean = true,
) {
    // An explicit color replaces the background for every role. Without one, Primary uses amber
    // and any other role uses the 8% white overlay.
    val background = color ?: if (role == DisplayRole.Primary) AppColors.warningAmber else AppColors.whiteOverlay8
    // Navy text is used only with the default amber fill. Once color is set, a Primary button also
    // uses pale mint text, as every other role does.
    val textColor = if (role == DisplayRole.Primary && color == null) AppColors.brandNavy else AppColors.paleMint
    // Order matters in this chain. Clip comes before background, so the fill takes the cut shape.
    // Padding comes last, so it insets the label but not the background or the click area. Unless
    // compact is set, defaultMinSize makes even a short label like "OK" sit in a button at least
    // 96 dp wide.
    Box(
        (if (fillWidth) modifier.fillMaxWidth() else modifier)
            .height(height)
            .defaultMinSize(minWidth = if (compact) 0.dp else 96.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(AppAssets.cutSmall)
            .background(background)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With singleLine false the line cap becomes Int.MAX_VALUE, so a long label can wrap
        // instead of ending in an ellipsis.
        AppText(text, AppTypography.labelLarge, color = textColor, maxLines = if (singleLine) 1 else Int.MAX_VALUE)
    }
}

/** In a row, the buttons marked [fillWidth] share the row's free width. */
@Composable
fun RowScope.AppButton(
    text: String,
    onClick: () -> Unit,
    role: DisplayRole = DisplayRole.Primary,
    enabled: Boolean = true,
    height: Dp = 40.dp,
    fillWidth: Boolean,
) = com.belvalor.desktop.ui.components.AppButton(text, onClick, if (fillWidth) Modifier.weight(1f) else Modifier, role, enabled, height)

/**
 * Draws a label only, with no background or clip. Its colour depends on role alone: amber for
 * Primary and green for any other role.
 */
@Composable
fun AppTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    role: DisplayRole = DisplayRole.Primary,
    enabled: Boolean = true,
    height: Dp = 32.dp,
    compact: Boolean = false,
) {
    Box(
        modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 4.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text,
            AppTypography.labelLarge,
            color = if (role == DisplayRole.Primary) AppColors.warningAmber else AppColors.successGreen,
            maxLines = 1,
        )
    }
}

/**
 * The default iconSize is 60% of size, so a 32 dp button draws a 19.2 dp icon. contentDescription
 * is also passed as the click label, so the action is announced with the same text.
 */
@Composable
fun AppIconButton(
    icon: IconPaths,
    contentDescription: String?,
    onClick: () -> Unit,
    size: Dp = 32.dp,
    tint: Color = AppColors.paleMint,
    modifier: Modifier = Modifier,
    iconSize: Dp = size * 0.6f,
    enabled: Boolean = true,
    filled: Boolean = false,
    background: Color = Color.Transparent,
) {
    // This box has no padding. The icon is centred in the size×size square, and the square is
    // clipped to the small cut shape.
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(AppAssets.cutSmall)
            .background(background)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .clickable(enabled = enabled, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        PkIcon(icon, iconSize, tint, filled = filled)
    }
}
