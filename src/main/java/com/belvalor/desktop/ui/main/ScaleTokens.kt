/*
 * Holds three fixed Dp widths as constants that nothing here scales.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScaleTokens {
    val expandedWidth: Dp = 1020.dp
    val collapsedWidth: Dp = 232.dp
    val railWidth: Dp = 68.dp
}
