/*
 * Shows each emoji token found by EmojiTokenizer as one enlarged em space without changing the
 * underlying text. The offset mapping translates cursor and selection positions between the
 * original string and the shorter display. filter builds the display string and passes the same
 * token list to SpacedOffsetMapping. Tokens must be ordered and non-overlapping, or substring
 * throws.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.chat.EmojiTokenizer
import com.belvalor.desktop.app.chat.EmojiTokenizer.Token

internal object EmojiSpacingTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val tokens = EmojiTokenizer.findTokens(text.text)
        if (tokens.isEmpty()) return TransformedText(text, OffsetMapping.Identity)

        val out = buildAnnotatedString {
            var cursor = 0
            for (t in tokens) {
                append(text.text.substring(cursor, t.start))
                // Replace each emoji token with a single em space at a larger font.
                withStyle(SpanStyle(fontSize = 20.sp)) { append('\u2003') }
                cursor = t.end
            }
            append(text.text.substring(cursor))
        }
        return TransformedText(out, SpacedOffsetMapping(tokens))
    }

    // Each token collapses to a single character in the transformed text.
    private class SpacedOffsetMapping(private val tokens: List<Token>) : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int {
            var shift = 0
            for (t in tokens) {
                if (offset <= t.start) break
                // An offset strictly inside a token snaps to that token's single display
                // character.
                if (offset < t.end) return t.start - shift
                shift += (t.end - t.start) - 1
            }
            // Example: one token spanning 2 to 6 gives shift 3, so original offset 8 maps to 5.
            return offset - shift
        }

        override fun transformedToOriginal(offset: Int): Int {
            var shift = 0
            for (t in tokens) {
                // Compare against the token's display start, which earlier tokens already moved
                // left by shift.
                if (offset <= t.start - shift) break
                shift += (t.end - t.start) - 1
            }
            return offset + shift
        }
    }
}
