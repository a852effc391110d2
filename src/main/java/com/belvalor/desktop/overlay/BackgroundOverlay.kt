package com.belvalor.desktop.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.overlay.OverlayState
import com.belvalor.desktop.overlay.overlayWindowContent

    @Composable
    fun GameOverlayWindow(
        controller: AppController,
        painter: Painter,
    ) {
        val appViewModel = controller.container
        val overlayState = controller.overlay
        // Chat-open is checked first, so it wins over Chat mode and shrinks the window to a
        // 240x44 dp strip.
        val size =
            when {
                overlayState.isChatOpen -> androidx.compose.ui.unit.DpSize(240.dp, 44.dp)
                overlayState.mode == OverlayState.OverlayMode.Chat -> androidx.compose.ui.unit.DpSize(780.dp, 600.dp)
                else -> androidx.compose.ui.unit.DpSize(340.dp, 500.dp)
            }
        // The window starts at the size of the mode it is opened in and follows every later change.
        val windowState =
            rememberWindowState(
                position = WindowPosition(androidx.compose.ui.Alignment.CenterStart),
                size = size,
            )
        LaunchedEffect(size) { windowState.size = size }
        // Undecorated, transparent, non-resizable window that stays on top of the game
        Window(
            onCloseRequest = remember(overlayState) { { overlayState.hide() } },
            state = windowState,
            title = appViewModel.pickByLanguage("Pickle поверх игры", "Pickle over the game", "Pickle über dem Spiel"),
            icon = painter,
            undecorated = true,
            transparent = true,
            resizable = false,
            alwaysOnTop = true,
        ) {
            overlayWindowContent(overlayState, appViewModel, controller)
        }
    }
