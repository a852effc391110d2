/*
 * Places a popup at the anchor's top-left corner shifted by a fixed offset, then keeps it inside
 * the window. Layout direction is not considered.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class OffsetPopupPosition(private val offset: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + offset.x
        val y = anchorBounds.top + offset.y
        // The upper bound is applied first, then zero. For example, anchor left 500, offset 20,
        // window 600 and popup 200 give 520, clamped to 400. A popup wider than the window ends at
        // 0.
        val clampedX = x.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val clampedY = y.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(clampedX, clampedY)
    }
}
