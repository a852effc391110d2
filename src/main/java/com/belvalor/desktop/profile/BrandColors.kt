/*
 * Shared Compose Color constants, read directly by name; nothing here is computed at runtime.
 */
package com.belvalor.desktop.profile

import androidx.compose.ui.graphics.Color

object BrandColors {

    val accentGreen = Color(0xFF1DB954)

    val surfaceDark = Color(0xFF0E3A1E)

    val textMuted = Color(0xFF66C0F4)

    val backgroundDark = Color(0xFF1B2838)

    val cardSurface = Color(0xFF171A21)
}
