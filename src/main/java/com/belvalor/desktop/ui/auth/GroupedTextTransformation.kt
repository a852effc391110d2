/*
 * Shows the raw field text as formatted by InputValidator.formatDate while the stored value stays
 * unformatted.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.belvalor.desktop.app.InputValidator

internal object GroupedTextTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = InputValidator.formatDate(text.text)
        // The mapping gets the raw text, so its offset shifts hold only if formatDate inserts
        // characters at exactly those two positions.
        return TransformedText(AnnotatedString(formatted), GroupedOffsetMapping(text))
    }
}
