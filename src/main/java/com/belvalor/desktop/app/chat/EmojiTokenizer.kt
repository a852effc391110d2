/*
 * Keeps inline emoji tags written as <emodzi.N> whole inside a Compose text field. findTokens
 * finds the valid tags in a string. mergeEdit compares the old and new field values, and when a
 * deletion cuts into a tag it removes the whole tag. Its other paths, like adjustSelection itself,
 * move selection edges out of tags.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object EmojiTokenizer {
    private val tagPattern = Regex("<emodzi\\.(\\d{1,3})>")

    data class Token(val start: Int, val end: Int, val index: Int)

    fun findTokens(s: String): List<Token> {
        // A cheap substring check skips the regex scan when no tag can be present.
        if (!s.contains("<emodzi.")) return emptyList()
        // parseToken drops out-of-range indices, so text like <emodzi.0> stays plain text.
        return tagPattern.findAll(s).mapNotNull(::parseToken).toList()
    }

    fun tagFor(i: Int): String = "<emodzi.$i>"

    // Applies an edit so that an emoji tag touched by a deletion is removed as a whole.
    fun mergeEdit(old: TextFieldValue, new: TextFieldValue): TextFieldValue {
        val oldText = old.text
        val newText = new.text
        if (oldText == newText) return new.copy(selection = adjustSelection(newText, new.selection))

        var prefix = 0
        var maxPrefix = minOf(oldText.length, newText.length)
        while (prefix < maxPrefix && oldText[prefix] == newText[prefix]) prefix += 1

        var suffix = 0
        // The suffix is capped by what remains after the prefix, so the two spans never overlap
        // and removedLen cannot go negative.
        var maxSuffix = minOf(oldText.length - prefix, newText.length - prefix)
        while (suffix < maxSuffix &&
            oldText[oldText.length - 1 - suffix] == newText[newText.length - 1 - suffix]
        ) {
            suffix += 1
        }

        // Example: old "ab<emodzi.5>c" becomes "ab<emodzi.5c" after a backspace, giving prefix 11,
        // suffix 1 and removedLen 1. The tag spans 2..12, so the merged text is "abc" with the
        // cursor at 2.
        val removedLen = oldText.length - prefix - suffix
        // Pure insertions remove nothing, so only the selection is adjusted.
        if (removedLen <= 0) {
            return new.copy(selection = adjustSelection(newText, new.selection))
        }

        val removedEnd = prefix + removedLen
        // Half-open ranges: a deletion that only touches a tag's edge does not count.
        val overlapping = findTokens(oldText).filter { prefix < it.end && removedEnd > it.start }
        if (overlapping.isEmpty()) {
            return new.copy(selection = adjustSelection(newText, new.selection))
        }

        val removeStart = minOf(prefix, overlapping.minOf { it.start })
        val removeEnd = maxOf(removedEnd, overlapping.maxOf { it.end })
        // Typed text that replaced the span is kept and goes where the whole tag was.
        val insertedText = newText.substring(prefix, newText.length - suffix)
        val mergedText = oldText.substring(0, removeStart) +
            insertedText +
            oldText.substring(removeEnd)
        val cursor = removeStart + insertedText.length

        return TextFieldValue(
            text = mergedText,
            selection = TextRange(cursor),
        )
    }

    // Moves selection edges that fall inside an emoji tag out to the tag's bounds.
    fun adjustSelection(s: String, selection: TextRange): TextRange {
        var start = selection.min.coerceIn(0, s.length)
        var end = selection.max.coerceIn(0, s.length)
        for (token in findTokens(s)) {
            // A collapsed cursor inside a tag snaps to the nearer edge, and ties go to the end.
            // For a tag at 2..12, a cursor at 7 moves to 12.
            if (start == end && start in token.start + 1 until token.end) {
                val leftDistance = start - token.start
                val rightDistance = token.end - start
                start = if (leftDistance < rightDistance) token.start else token.end
                end = start
                continue
            }
            if (start in token.start + 1 until token.end) start = token.start
            if (end in token.start + 1 until token.end) end = token.end
        }
        // Restores the original anchor direction of a backward selection.
        return if (selection.reversed) TextRange(end, start) else TextRange(start, end)
    }

    private fun parseToken(match: MatchResult): Token? {
        val index = match.groupValues[1].toIntOrNull() ?: return null
        if (index !in 1..200) return null
        return Token(match.range.first, match.range.last + 1, index)
    }
}
