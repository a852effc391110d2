/*
 * Defines the app's named text styles. headlineLarge, headlineMedium, titleLarge and titleMedium
 * use the pixel font through AppAssets, with Medium weight and ligatures off. The body, label and
 * titleSmall styles use the sans family with explicit sizes and line heights.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTypography {
    val headlineLarge: TextStyle = AppAssets.createTextStyle(
        fontSize = 32,
        lineHeight = 36,
        color = AppColors.paleMint
    )
    val headlineMedium: TextStyle = AppAssets.createTextStyle(
        fontSize = 24,
        lineHeight = 28,
        color = AppColors.paleMint
    )
    /**
     * titleLarge is the only style built without a color, so it stays Color.Unspecified and the
     * color must come from where the style is used.
     */
    val titleLarge: TextStyle = AppAssets.buildTextStyle(
        fontSize = 18,
        lineHeight = 22
    )
    val titleMedium: TextStyle = AppAssets.createTextStyle(
        fontSize = 20,
        lineHeight = 24,
        color = AppColors.paleMint
    )
    /**
     * No fontWeight is set here, so the style carries no weight of its own, unlike the SemiBold
     * label and titleSmall styles.
     */
    val bodyLarge: TextStyle = TextStyle(
        color = AppColors.paleMint,
        fontSize = 14.sp,
        lineHeight = 21.sp,
        fontFamily = AppAssets.sansFamily
    )
    val bodyMedium: TextStyle = TextStyle(
        color = AppColors.successGreen,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        fontFamily = AppAssets.sansFamily
    )
    val bodySmall: TextStyle = TextStyle(
        color = AppColors.successGreen,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontFamily = AppAssets.sansFamily
    )
    val labelLarge: TextStyle = TextStyle(
        color = AppColors.paleMint,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
        fontFamily = AppAssets.sansFamily
    )
    /**
     * labelSmall is the only style with letter spacing.
     */
    val labelSmall: TextStyle = TextStyle(
        color = AppColors.successGreen,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp,
        letterSpacing = 1.2.sp,
        fontFamily = AppAssets.sansFamily
    )
    val titleSmall: TextStyle = TextStyle(
        color = AppColors.successGreen,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
        fontFamily = AppAssets.sansFamily
    )
}
