/*
 * Checks the chat helpers behind live streams. ChatTextUtils shapes read-aloud text and sender
 * keys, LiveChatItems keeps a capped, deduplicated list with pin, hide and delete edits, and
 * RoleRanking decides platform toggles. A builder fills every field of LiveStreamChatMessage from
 * the id, so each test overrides only what it checks. Items are compared by stableId, which for a
 * message reads message:source:id.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.LiveStreamSystemItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StreamChatRulesTest {

    /**
     * By default a message comes from pickle with user id u plus its id, so message(1) and
     * message(3, userId = "u1") share an author.
     */
    private fun message(
        id: Long,
        source: String = "pickle",
        externalId: String = "",
        userId: String = "u$id",
        username: String = "user$id",
        pinned: Boolean = false,
    ) = LiveStreamChatMessage(
        id = id,
        streamId = 7,
        source = source,
        externalMessageId = externalId,
        authorUserId = userId,
        authorDisplayName = "User $id",
        authorUsername = username,
        authorAvatarId = "",
        text = "hello $id",
        createdAt = "2026-01-01T00:00:00Z",
        isPinned = pinned,
    )

    @Test
    fun `chat read aloud drops links and markup and cuts long lines on a word`() {
        // Text made only of links and markup yields null.
        assertNull(ChatTextUtils.truncate("https://example.com/x www.test.gg <b.xyz>"))
        assertEquals("look at this", ChatTextUtils.truncate("look   at https://example.com/a this"))
        val long = "word, ".repeat(60)
        // 360 characters of repeated words are cut to at most 201. The cut ends on a whole word
        // plus an ellipsis, with the trailing comma dropped.
        val cut = ChatTextUtils.truncate(long)!!
        assertTrue(cut.length <= 201)
        assertTrue(cut.endsWith("word\u2026"), cut)
    }

    @Test
    fun `senders group by user id on pickle and by lowercased name on platforms`() {
        assertEquals("u1", ChatTextUtils.senderKey(message(1)))
        // An empty source keys on the user id, as pickle does. Platform lines key on source plus
        // the lowercased username.
        assertEquals("u1", ChatTextUtils.senderKey(message(1, source = "")))
        assertEquals("twitch:bob", ChatTextUtils.senderKey(message(2, source = "twitch", userId = "", username = "BoB")))
    }

    @Test
    fun `chat keeps one copy of each line and at most 300 lines`() {
        var list = LiveChatItems.addChatItem(emptyList(), LiveStreamMessageItem(message(1)))
        // Adding a duplicate returns the very same list instance.
        assertSame(list, LiveChatItems.addChatItem(list, LiveStreamMessageItem(message(1))))
        for (i in 2..305) list = LiveChatItems.addChatItem(list, LiveStreamSystemItem("s$i", "t", ""))
        assertEquals(300, list.size)
        // The 305 items exceed the cap by five, so the message and s2 to s5 are dropped and s6
        // comes first.
        assertEquals("s6", list.first().stableId)
    }

    @Test
    fun `history merge keeps socket lines that arrived before it`() {
        val live = listOf(LiveStreamMessageItem(message(2)), LiveStreamMessageItem(message(3)))
        val merged = LiveChatItems.mergeMessages(listOf(message(1), message(2)), live)
        // Message 2, present in both the history and the live list, appears once, and live-only 3
        // follows history 1 and 2.
        assertEquals(listOf("message:pickle:1", "message:pickle:2", "message:pickle:3"), merged.map { it.stableId })
    }

    @Test
    fun `pin moves to the one matching line, hide and bulk delete remove only their lines`() {
        val items = listOf(
            LiveStreamMessageItem(message(1, pinned = true)),
            LiveStreamMessageItem(message(2, source = "twitch", externalId = "abc", userId = "")),
            LiveStreamMessageItem(message(3, userId = "u1")),
        )
        val pinned = LiveChatItems.setPinnedState(items, "twitch", "abc")
        // The pin moves from message 1 to the twitch line whose external id is abc.
        assertEquals(listOf(false, true, false), pinned.map { (it as LiveStreamMessageItem).message.isPinned })
        // An empty external id matches no line, so every pin is cleared.
        assertFalse(LiveChatItems.setPinnedState(pinned, "twitch", "").any { (it as LiveStreamMessageItem).message.isPinned })
        // A pickle line without an external id is found by its message id.
        assertEquals(listOf(2L, 3L), LiveChatItems.removeMatchingLines(items, "", "1").map { (it as LiveStreamMessageItem).message.id })
        // Messages 1 and 3 both have user id u1, so only message 2 remains.
        assertEquals(listOf(2L), LiveChatItems.removeByAuthor(items, "u1").map { (it as LiveStreamMessageItem).message.id })
    }

    @Test
    fun `enabling a platform at rank 1 turns the others off, higher ranks keep them`() {
        val rows = listOf(
            PlatformRow("youtube", "YouTube", true, true, "a"),
            PlatformRow("twitch", "Twitch", true, false, "b"),
        )
        val rank = RoleRanking.rankFor("user", false)
        // At the rank a user gets, enabling twitch turns youtube off. A moderator rank keeps both
        // on, and admin ranks at Int.MAX_VALUE.
        assertEquals(listOf(false, true), RoleRanking.updateRows(rows, "twitch", rank).map { it.enabled })
        assertEquals(listOf(true, true), RoleRanking.updateRows(rows, "twitch", RoleRanking.rankFor("moderator", false)).map { it.enabled })
        assertEquals(Int.MAX_VALUE, RoleRanking.rankFor("admin", false))
    }
}
