/*
 * Checks the two frame parsers that turn raw socket text into typed events. EventParser reads a
 * wrapper frame whose "payload" field is itself a JSON string, which is why the inner object is
 * escaped twice in these literals. It maps ready, direct-message, notification and comment frames
 * to NetEvent or SocialEvent values. EventParser2 reads stream frames directly into
 * LiveStreamRealtimeEvent values. Both parsers answer null, rather than throwing, on input they
 * cannot use.
 */
package com.belvalor.desktop.net

import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventParserTest {

    @Test
    fun `socket frames become typed events`() {
        // A ready frame carries no payload and maps to the Connected singleton.
        assertEquals(NetEvent.Connected, EventParser.parse("""{"type":"ready"}"""))

        val direct = EventParser.parse(
            """{"type":"event","payload":"{\"type\":\"direct_message\",""" +
                """\"message\":{\"id\":7,\"text\":\"hi\",\"senderId\":\"u2\"}}"}""",
        )
        // The lambda message is only built when the assertion fails, and it shows what the frame
        // parsed as instead.
        assertTrue(direct is NetEvent.DirectNew && direct.message.text == "hi") { "parsed as $direct" }

        assertEquals(
            SocialEvent.Notifications(true, "friend_request"),
            EventParser.parse(
                """{"type":"event","payload":"{\"type\":\"notification_created\",""" +
                    """\"notificationType\":\"friend_request\"}"}""",
            ),
        )
        assertEquals(
            SocialEvent.Comments(12),
            EventParser.parse("""{"type":"event","payload":"{\"type\":\"comment_created\",\"postId\":12}"}"""),
        )
        // Text that is not JSON at all yields null, not an exception.
        assertNull(EventParser.parse("not json"))
    }

    @Test
    fun `stream frames become typed live stream events`() {
        val message = EventParser2.parseEvent(
            """{"type":"chat_message","message":{"id":5,"streamId":3,"text":"hey","authorUsername":"anna"}}""",
        )
        assertTrue(message is LiveStreamRealtimeEvent.Message && message.message.text == "hey") { "parsed as $message" }
        val chat = (message as LiveStreamRealtimeEvent.Message).message
        // The chat frame names no source and no display name, so these are the values the parser
        // fills in on its own: a fixed source tag and an empty display name.
        assertEquals("pickle", chat.source)
        assertEquals("", chat.authorDisplayName)

        assertEquals(
            LiveStreamRealtimeEvent.CoinGift(
                streamId = 3,
                amount = 10,
                streamCoinsEarned = 110,
                giftCode = "rose",
                streamGifts = 4,
                senderUserId = "u1",
                senderDisplayName = "Anna",
                senderUsername = "anna",
                createdAt = "2026-01-01T00:00:00Z",
            ),
            EventParser2.parseEvent(
                """{"type":"stream_gift","streamId":3,"amount":10,"streamCoinsEarned":110,"giftCode":"rose",""" +
                    """"streamGifts":4,"senderUserId":"u1","senderDisplayName":"Anna","senderUsername":"anna",""" +
                    """"createdAt":"2026-01-01T00:00:00Z"}""",
            ),
        )
        assertEquals(
            LiveStreamRealtimeEvent.ViewerJoined("Anna", "anna", "t1"),
            EventParser2.parseEvent("""{"type":"viewer_joined","viewer":{"displayName":"Anna","username":"anna"},"createdAt":"t1"}"""),
        )
        // Starting holds two fields, but the frame gives only streamId, so both come from it: 3
        // and 3.
        assertEquals(
            LiveStreamRealtimeEvent.Starting(3, 3),
            EventParser2.parseEvent("""{"type":"stream_starting","streamId":3}"""),
        )
        // Without streamId the starting event cannot be built, and the parser answers null.
        assertNull(EventParser2.parseEvent("""{"type":"stream_starting"}"""))
    }
}
