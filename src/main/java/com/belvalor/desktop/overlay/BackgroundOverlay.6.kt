/*
 * Draws the overlay window's contents: a dark panel with cut corners and an amber outline, a
 * header the user can drag to move the window, and one body area picked from the overlay's state.
 * When the content first appears, it pins the window always on top. While `overlay.isChatOpen` is
 * true, only the header is shown. Otherwise `overlay.mode` picks the chat, call or world view, and
 * all of them get `controller`.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.servers.LanActive
import com.belvalor.desktop.ui.overlay.CallTab
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.MinecraftWorldDto

@Composable
internal fun FrameWindowScope.overlayWindowContent(
    overlay: OverlayState,
    viewModel: AppViewModel,
    controller: AppController
) {
    // `LaunchedEffect(Unit)` runs once when this content enters composition, so the always-on-top
    // flag is set on first show and not again on each recomposition.
    LaunchedEffect(Unit) {
        window.isAlwaysOnTop = true
    }

    // Clip, background and border all use `cutXLarge`, so the fill and the outline follow the same
    // cut-corner shape; clipping before the background keeps the fill inside that shape.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(AppAssets.cutXLarge)
            .background(Color(0xF00B0F16))
            .border(1.dp, AppColors.warningAmber.copy(alpha = 0.6f), AppAssets.cutXLarge),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Draggable header bar
        WindowDraggableArea {
            // Wrapping only the header means only the header drags the window; the body below does
            // not.
            OverlayHeader(overlay, viewModel)
        }

        // With chat open, the body is left out entirely and the panel shows just the header.
        if (!overlay.isChatOpen) {
            if (overlay.mode == OverlayState.OverlayMode.Chat) {
                // `weight(1f)` gives the body all the height left below the header.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    ChatTab(controller)
                }
            } else {
                // Call and World views get 12dp of side and bottom padding, while the Chat box
                // above has none and so spans the full panel width.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .padding(bottom = 12.dp)
                ) {
                    when (overlay.mode) {
                        OverlayState.OverlayMode.Call -> {
                            CallTab(controller)
                        }
                        OverlayState.OverlayMode.World -> worldTab(controller)
                        OverlayState.OverlayMode.Chat -> Unit
                    }
                }
            }
        }
    }
}
