/*
 * Checks that MessageParser cuts text into typed segments in source order, keeping the text
 * between tokens as Plain segments.
 */
package com.belvalor.desktop.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessageParserTest {

    @Test
    fun `splits links, tags, mentions, emoji and stickers in order`() {
        val segments = MessageParser.parse("hi @anna see www.site.org, #news <emodzi.5><sticker.cats.wave>")
        assertEquals(
            listOf(
                MessageSegment.Plain("hi "),
                MessageSegment.Mention("anna"),
                MessageSegment.Plain(" see "),
                MessageSegment.Link("www.site.org", "https://www.site.org"),
                MessageSegment.Plain(", "),
                MessageSegment.Hashtag("news"),
                MessageSegment.Plain(" "),
                MessageSegment.Emoji(5),
                MessageSegment.Sticker("cats", "wave"),
            ),
            segments,
        )
    }

    @Test
    fun `an emoji number outside 1 to 200 stays plain text`() {
        // The whole input stays one Plain segment.
        assertEquals(listOf(MessageSegment.Plain("a<emodzi.0>b")), MessageParser.parse("a<emodzi.0>b"))
    }
}
