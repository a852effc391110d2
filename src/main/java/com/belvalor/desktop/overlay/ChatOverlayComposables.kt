/*
 * Supplies a composable wrapper that callers obtain through getOverlayContent and invoke with
 * their own content lambda.
 */
package com.belvalor.desktop.overlay

import androidx.compose.runtime.Composable

object ChatOverlayComposables {
    fun getOverlayContent(): @Composable ((@Composable () -> Unit) -> Unit) = overlayContent

    // Renders the given content unchanged.
    private val overlayContent: @Composable ((@Composable () -> Unit) -> Unit) = { content ->
        content()
    }
}
