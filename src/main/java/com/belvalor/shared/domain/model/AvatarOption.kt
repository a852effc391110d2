/*
 * Holds one avatar choice as an identifier, two text strings and a Compose background color; as a
 * data class, equality compares all four fields.
 */
package com.belvalor.shared.domain.model

import androidx.compose.ui.graphics.Color

data class AvatarOption(
    val id: String,
    val title: String,
    val label: String,
    val background: Color
)
