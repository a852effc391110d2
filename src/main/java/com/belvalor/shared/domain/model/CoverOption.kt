/*
 * Pairs an id and a title with a list of Compose colors.
 */
package com.belvalor.shared.domain.model

import androidx.compose.ui.graphics.Color

data class CoverOption(
    val id: String,
    val title: String,
    val colors: List<Color>,
)
