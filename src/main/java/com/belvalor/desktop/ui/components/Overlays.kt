/*
 * Provides the app's modal layers and menus as Compose popups: a full-screen dimmed overlay, a
 * centred dialog card, a menu anchored to its parent's top-end corner, and a menu placed at a
 * caller-given offset. Each opens a focusable Popup and sends every dismiss request to the
 * caller's onDismiss, including clicks on the dimmed backdrop in the two full-screen versions.
 * Nothing here stores open state, so a popup stays up for as long as the caller keeps composing
 * it. PkMenuItem supplies styled rows for the menus. detectPointerOffset hands its callback to
 * detectSecondaryPress, and that callback's IntOffset is the same type as PkPointMenu's at
 * argument.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * Shows arbitrary content centred on a near-opaque black layer (alpha 0.88); unlike PkDialog it
 * adds no card and no click-swallowing wrapper.
 */
@Composable
fun PkOverlay(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // focusable = true lets the popup take keyboard focus, and Compose then calls onDismissRequest
    // for Escape or for a click outside the popup.
    Popup(
        popupPositionProvider = ZeroOffsetPopupPosition,
        onDismissRequest = onDismiss,
        properties =
            PopupProperties(
                focusable = true,
            ),
    ) {
        // The backdrop fills the whole popup, so its clickable catches every click the content
        // does not consume itself; indication = null keeps the dismiss click from drawing a ripple
        // or highlight.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.88f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Content with no click handler of its own lets presses fall through to the backdrop,
            // so clicking it also dismisses.
            content()
        }
    }
}

@Composable
fun PkDialog(
    onDismiss: () -> Unit,
    width: Dp = 460.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Popup(
        popupPositionProvider = ZeroOffsetPopupPosition,
        onDismissRequest = onDismiss,
        properties =
            PopupProperties(
                focusable = true,
            ),
    ) {
        // Lighter dimming (alpha 0.6) than PkOverlay; the backdrop click dismisses exactly as it
        // does there.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // clip comes before background so the fill follows the cut shape, and the border is
            // drawn over it using the same shape. padding comes last so the 20 dp sits inside the
            // clickable area.
            Column(
                modifier =
                    Modifier
                        .width(width)
                        .clip(AppAssets.cutXLarge)
                        .background(AppColors.brandBlue)
                        .border(
                            width = 1.dp,
                            color = AppColors.whiteOverlay15,
                            shape = AppAssets.cutXLarge,
                        )
                        // Swallows clicks so they don't reach the dismissing backdrop
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        )
                        .padding(all = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Children stack with 12 dp between them inside the fixed width, 460 dp by
                // default.
                content()
            }
        }
    }
}

@Composable
fun PkMenu(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With alignment and offset, the popup is placed against the parent layout's top-end corner
    // and shifted down 40 pixels, since IntOffset is in pixels and not dp.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(0, 40),
        onDismissRequest = onDismiss,
        properties =
            PopupProperties(
                focusable = true,
            ),
    ) {
        // Fixed 220 dp wide; the 4 dp padding lets full-width PkMenuItem highlights stop just
        // short of the border.
        Column(
            modifier =
                Modifier
                    .width(220.dp)
                    .clip(AppAssets.cutMedium)
                    .background(AppColors.brandSky)
                    .border(
                        width = 1.dp,
                        color = AppColors.whiteOverlay15,
                        shape = AppAssets.cutMedium,
                    )
                    .padding(all = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
fun PkPointMenu(
    at: IntOffset,
    onDismiss: () -> Unit,
    width: Dp = 240.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // remember(at) keeps one provider while the point stays the same and builds a new one whenever
    // at changes, so the menu moves to the new point.
    val popupPositionProvider =
        remember(at) {
            OffsetPopupPosition(at)
        }
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismiss,
        properties =
            PopupProperties(
                focusable = true,
            ),
    ) {
        Column(
            modifier =
                Modifier
                    .width(width)
                    .clip(AppAssets.cutMedium)
                    .background(AppColors.brandSky)
                    .border(
                        width = 1.dp,
                        color = AppColors.whiteOverlay15,
                        shape = AppAssets.cutMedium,
                    )
                    .padding(all = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * onOffset is the pointerInput key, so passing a different lambda instance restarts the
 * pointer-handling coroutine.
 */
fun Modifier.detectPointerOffset(onOffset: (IntOffset) -> Unit): Modifier =
    pointerInput(onOffset) {
        awaitPointerEventScope {
            detectSecondaryPress(onOffset)
        }
    }

@Composable
fun PkMenuItem(
    text: String,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // One interaction source is shared by hoverable and clickable; collectIsHoveredAsState reads
    // only the hover interactions, so a press does not change the highlight.
    val hoverInteractionSource = remember { MutableInteractionSource() }
    val hovered by hoverInteractionSource.collectIsHoveredAsState()
    val typography = AppTypography.bodyLarge
    // danger rows use lightRed text, all others paleMint; hovering changes only the background.
    val contentColor = if (danger) AppColors.lightRed else AppColors.paleMint
    // background comes before padding, so the teal hover fill covers the 12 by 8 dp padding across
    // the full row width, not just the text.
    AppText(
        text = text,
        style = typography,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (hovered) {
                        AppColors.brandTeal
                    } else {
                        Color.Transparent
                    },
                )
                .hoverable(
                    interactionSource = hoverInteractionSource,
                )
                .pointerHoverIcon(
                    PointerIcon.Hand,
                )
                .clickable(
                    interactionSource = hoverInteractionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(
                    horizontal = 12.dp,
                    vertical = 8.dp,
                ),
        color = contentColor,
    )
}
