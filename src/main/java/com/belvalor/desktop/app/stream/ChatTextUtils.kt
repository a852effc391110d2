package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStreamChatMessage
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Cleans chat text for display and builds per-sender keys.
 *
 * [truncate] returns the cleaned text, or null when nothing readable is left.
 */
object ChatTextUtils {
    // Anything that looks like a link: scheme-less domains as well as full URLs.
    private val urlPattern = Regex(
        "(https?://\\S+|www\\.\\S+|\\b[\\w-]+\\.(com|ru|net|org|gg|tv|io|me|be|ly|link|xyz|app|dev)(/\\S*)?\\b)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Only matches dotted tag names, so ordinary markup like "<b>" is kept.
     */
    private val htmlTagPattern = Regex("<[a-z]+\\.[^>\\s]{1,40}>", RegexOption.IGNORE_CASE)
    private val whitespacePattern = Regex("\\s+")

    /** The key a sender is grouped under: the user id for Pickle senders that have one (a blank source counts as
     *  `pickle`), otherwise the source plus the lowercased username or, failing that, display name. */
    fun senderKey(message: LiveStreamChatMessage): String {
        val source = message.source.ifBlank { "pickle" }
        return if (source == "pickle" && message.authorUserId.isNotBlank()) {
            message.authorUserId
        } else {
            // Lowercased so senders whose names differ only by case share one key.
            val actor = message.authorUsername.ifBlank { message.authorDisplayName }.lowercase()
            "$source:$actor"
        }
    }

    fun truncate(raw: String, max: Int = 200): String? {
        var s = raw
            .replace(urlPattern, " ")
            // tag-like fragments such as `<b.xyz>`
            .replace(htmlTagPattern, " ")
            .replace(whitespacePattern, " ")
            .trim()
        // Nothing readable left once links and markup are stripped.
        if (s.none { it.isLetterOrDigit() }) return null
        // With max 200, a 250-character line is cut to 200, then back to its last space if that
        // lies past index 100.
        if (s.length > max) {
            s = s.substring(0, max)
            // break on a word boundary instead of mid-word, as long as we keep most of the line
            val space = s.lastIndexOf(' ')
            // When the only space is early, the hard cut is kept so most of the text survives.
            if (space > max / 2) s = s.substring(0, space)
            // Trailing commas, dots and spaces are removed before the ellipsis so it never follows
            // punctuation.
            s = s.trimEnd(',', '.', ' ') + "\u2026"
        }
        return s
    }
}
