/*
 * Maps cursor offsets between raw input and a display string with two inserted characters.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

internal class GroupedOffsetMapping(private val text: AnnotatedString) : OffsetMapping {
    /**
     * One character is added after the second original character and another after the fourth, so
     * offset 5 maps to 7.
     */
    override fun originalToTransformed(offset: Int): Int =
        offset + (if (offset > 4) 2 else if (offset > 2) 1 else 0)

    /**
     * Undoes the shift (transformed 6 gives 4) and clamps the result to the raw text length.
     */
    override fun transformedToOriginal(offset: Int): Int =
        (offset - (if (offset > 5) 2 else if (offset > 2) 1 else 0)).coerceIn(0, text.text.length)
}
