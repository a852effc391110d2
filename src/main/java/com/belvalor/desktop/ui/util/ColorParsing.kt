/*
 * Turns hex text, with or without a leading #, into a Color: six digits gain opaque alpha, eight
 * keep their own, anything else gives null.
 */
package com.belvalor.desktop.ui.util

import androidx.compose.ui.graphics.Color

fun parseColorOrNull(hex: String?): Color? {
    val digits = hex?.trim()?.removePrefix("#") ?: return null
    val value = digits.toLongOrNull(16) ?: return null
    return when (digits.length) {
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> null
    }
}
