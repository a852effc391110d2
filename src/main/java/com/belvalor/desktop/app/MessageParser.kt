/*
 * Turns message text into an ordered list of segments in two passes: parse cuts out emoji and
 * sticker tags, and hands each stretch between them to appendTokens, which splits it into links,
 * hashtags, mentions and plain text. Each pass keeps a cursor, pos, just past the last accepted
 * match, so the text between matches is emitted in order.
 */
package com.belvalor.desktop.app

/**
 * Splits message text into [MessageSegment]s.
 */
object MessageParser {

    /** A link starting with a scheme or "www.", or a #hashtag / @mention. */
    private val linkTagPattern = Regex(
        """((?:https?://|www\.)[^\s<>"']+[^\s<>"'.,!?);:])""" +
            """|([#@])([A-Za-z\u0410-\u042F\u0430-\u044F\u0401\u0451\u0406\u0456\u0407\u0457\u0404\u04540-9_-]+)"""
    )

    /**
     * Both tag kinds - <emodzi.N> and <sticker.pack.id> - found in one pass so they keep their
     * order. An emoji number outside 1..200 is left as plain text.
     */
    private val emojiStickerPattern = Regex("""<emodzi\.(\d{1,3})>|<sticker\.([a-z0-9_]{1,40})\.([a-z0-9_]{1,40})>""")

    fun parse(text: String): List<MessageSegment> {
        val segments = mutableListOf<MessageSegment>()
        var pos = 0
        emojiStickerPattern.findAll(text).forEach { tag ->
            val number = tag.groupValues[1].toIntOrNull()
            // A sticker match leaves group 1 empty, so number is null and the sticker is kept. An
            // emoji tag such as <emodzi.250> is skipped and stays inside the surrounding text.
            val known = number == null || number in 1..200
            if (!known) return@forEach
            appendTokens(text.substring(pos, tag.range.first), segments)
            segments.add(
                if (number != null) MessageSegment.Emoji(number)
                else MessageSegment.Sticker(tag.groupValues[2], tag.groupValues[3])
            )
            pos = tag.range.last + 1
        }
        // Adds the text after the last accepted tag. An empty message yields an empty list.
        appendTokens(text.substring(pos), segments)
        return segments
    }

    private fun appendTokens(text: String, segments: MutableList<MessageSegment>) {
        var pos = 0
        for (match in linkTagPattern.findAll(text)) {
            if (match.range.first > pos) {
                segments.add(MessageSegment.Plain(text.substring(pos, match.range.first)))
            }
            val link = match.groupValues[1]
            segments.add(
                if (link.isNotEmpty()) {
                    MessageSegment.Link(
                        link,
                        if (link.startsWith("www.", ignoreCase = true)) "https://$link" else link
                    )
                } else if (match.groupValues[2] == "#") {
                    MessageSegment.Hashtag(match.groupValues[3])
                } else {
                    MessageSegment.Mention(match.groupValues[3])
                }
            )
            pos = match.range.last + 1
        }
        if (pos < text.length) segments.add(MessageSegment.Plain(text.substring(pos)))
    }
}
