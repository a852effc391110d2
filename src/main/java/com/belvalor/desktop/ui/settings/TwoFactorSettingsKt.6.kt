package com.belvalor.desktop.ui.settings

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws each '1' in the rows as a black square, with a blank margin around the whole pattern.
internal fun showBitPattern(pattern: List<String>, scope: DrawScope) {
    // Margin width in cells on every side
    val margin = 4
    // Cell size fits the row count plus both margins into the shorter side, so the pattern stays
    // square; e.g. 21 rows on a 290-pixel canvas gives 290 / 29 = 10 pixels per cell.
    val cell = scope.size.minDimension / (pattern.size + margin * 2)
    // Cell size is based only on the row count, so rows longer than the row count are drawn past
    // the right margin.
    pattern.forEachIndexed { row, line ->
        line.forEachIndexed { column, bit ->
            if (bit == '1') {
                scope.drawRect(
                    color = Color.Black,
                    topLeft = Offset((column + margin) * cell, (row + margin) * cell),
                    // Slight overlap so neighbouring cells leave no seams
                    size = Size(cell + 0.5f, cell + 0.5f)
                )
            }
        }
    }
}
