/*
 * Fixed app palette as opaque Compose colors written as 0xAARRGGBB. The two overlays are white at
 * 8% and 15% alpha, for laying over the dark brand colors.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val brandNavy = Color(0xFF090B12)
    val brandBlue = Color(0xFF0F121B)
    val brandSky = Color(0xFF151926)
    val brandTeal = Color(0xFF1B2030)

    val whiteOverlay8: Color = Color.White.copy(alpha = 0.08f)
    val whiteOverlay15: Color = Color.White.copy(alpha = 0.15f)
    val paleMint = Color(0xFFF3F6FC)
    val successGreen = Color(0xFF9AA3B8)
    val warningAmber = Color(0xFF78F058)
    val infoBlue = Color(0xFF95FF78)


    val darkSlate = Color(0xFF06140A)
    val lightBlue = Color(0xFF8D7BFF)
    val lightOrange = Color(0xFFFF5D93)
    val lightYellow = Color(0xFFFFD25A)
    val lightBlueGray = Color(0xFF52D9FF)
    val lightRed = Color(0xFFFF8A9A)
    val darkGreen = Color(0xFF141237)
}
