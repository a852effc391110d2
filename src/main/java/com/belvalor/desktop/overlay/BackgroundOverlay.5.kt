/*
 * Two composables build parts of an overlay: a clickable row that tints itself when selected, and
 * a header driven by an OverlayState. The header reads the state's chat-open flag and mode, and
 * writes back only through setMode, setChatOpen and hide. Every label is chosen by passing
 * Russian, English and German variants to the view model's pickByLanguage.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppIconButton

// Overlay pieces: a selectable row used in the chat rail, and the header of the overlay
// with its mode switches and its fold and close actions.

    @Composable
    internal fun ChatRailRow(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
        // The modifier order matters. clip comes before background and clickable, so the tint and
        // the click feedback stay inside the cut shape. padding comes after clickable, so the
        // padded margin is still part of the click area. A selected row gets warningAmber at 16%
        // alpha, and an unselected one stays transparent.
        Row(
            modifier = Modifier.fillMaxWidth().clip(AppAssets.cutSmall)
                .background(if (selected) AppColors.warningAmber.copy(alpha = 0.16f) else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }

    @Composable
    internal fun OverlayHeader(overlay: OverlayState, viewModel: AppViewModel) {
        // Exactly one child takes weight 1f in each branch: the title when the chat is open,
        // otherwise the Spacer. Either way, the two icon buttons are pushed to the right end of
        // the row.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (overlay.isChatOpen) {
                AppText("Pickle", style = AppTypography.bodyLarge.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
            } else {
                // Each chip shows as selected when overlay.mode equals its own mode, and clicking
                // it passes that same mode to setMode. The chips are hidden while the chat is
                // open.
                FilterChip(viewModel.pickByLanguage("Мир", "World", "Welt"), overlay.mode == OverlayState.OverlayMode.World, onClick = { overlay.setMode(OverlayState.OverlayMode.World) })
                FilterChip(viewModel.pickByLanguage("Звонок", "Call", "Anruf"), overlay.mode == OverlayState.OverlayMode.Call, onClick = { overlay.setMode(OverlayState.OverlayMode.Call) })
                FilterChip(viewModel.pickByLanguage("Общение", "Chats", "Chats"), overlay.mode == OverlayState.OverlayMode.Chat, onClick = { overlay.setMode(OverlayState.OverlayMode.Chat) })
                Spacer(Modifier.weight(1f))
            }
            // The toggle's icon follows whether the chat is open; clicking it flips that state
            val toggleIcon = if (overlay.isChatOpen) AppIcons.chevronDown else AppIcons.plus
            AppIconButton(toggleIcon, viewModel.pickByLanguage("Свернуть", "Fold", "Einklappen"), onClick = { overlay.setChatOpen(!overlay.isChatOpen) }, size = 26.dp, tint = AppColors.paleMint)
            // Close only calls overlay.hide(); it does not reset the mode or the chat-open flag.
            AppIconButton(AppIcons.close, viewModel.pickByLanguage("Закрыть", "Close", "Schließen"), onClick = { overlay.hide() }, size = 26.dp, tint = AppColors.paleMint)
        }
    }
