/*
 * Compose Shape that cuts the top-left and bottom-right corners diagonally by a fixed Dp and
 * leaves the other two corners square. AppAssets supplies the shared instances.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

// Cut-out corners used across multiple components.
class CutCornerShape(private val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Converts the cut from Dp to pixels at the current density, so 6.dp at density 2 gives
        // 12px.
        val cutPx = with(density) { cut.toPx() }
        val path = Path().apply {
            // The path runs clockwise from the top edge. For 100x40 with a 12px cut it goes
            // (12,0), (100,0), (100,28), (88,40), (0,40), (0,12), then close returns to the start.
            moveTo(cutPx, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width, size.height - cutPx)
            lineTo(size.width - cutPx, size.height)
            lineTo(0f, size.height)
            lineTo(0f, cutPx)
            close()
        }
        return Outline.Generic(path)
    }
}
