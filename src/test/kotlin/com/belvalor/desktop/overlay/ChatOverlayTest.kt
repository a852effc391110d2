/*
 * Drives signed-up accounts through the chat overlay to show that it binds to whichever live
 * session the controller currently holds. For a viewer, that is the session opened by openStream
 * and dropped by closeStream. For a streamer, it is the studio's own live session once the stream
 * is up. Sending goes through the session's draft and sendChat, the same calls the overlay's input
 * makes. The host then reads the chat back through the API to confirm the order on the server.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.stream.CaptureSource
import com.belvalor.desktop.app.waitFor
import com.belvalor.shared.data.network.StreamChatRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.StreamRecord

class ChatOverlayTest : StandInTest(Dispatchers.IO) {
    @Test
    fun `the watched stream's chat shows in the chat overlay and a line sent from it reaches the host`() = runBlocking {
        val host = signedUpController(server, scope, "Host")
        val viewer = signedUpController(server, scope, "Viewer")
        // The stream record is added straight to the store under its lock, so the stream exists
        // without going through the studio; nextId supplies its id.
        val streamId = synchronized(server.store) {
            StreamRecord(server.store.nextId(), host.user.userId, "Speedrun", "", "minecraft", Instant.now()).also { server.store.streams += it }.id
        }
        // The host posts a line before the viewer opens the stream, so the viewer's chat has to
        // show a line that was sent before it joined.
        host.container.apiClient.api.sendStreamChat(streamId, StreamChatRequest("Welcome")).requireData()
        val overlay = viewer.chatOverlay
        overlay.toggleVisible()
        assertTrue(overlay.isVisible())
        // The overlay is visible, but with no watched stream it has no session to show.
        assertEquals(null, overlay.findChatSession())

        viewer.openStream(streamId)
        waitFor("the watched stream") { viewer.liveSession != null }
        val chat = overlay.findChatSession()!!
        // assertSame checks that the overlay hands back the very session object the controller
        // holds.
        assertSame(viewer.liveSession, chat)
        waitFor("the chat in the overlay") { chat.chatItems.isNotEmpty() }
        assertEquals("Welcome", (chat.chatItems.single() as LiveStreamMessageItem).message.text)

        // What the overlay's input does: the draft, then send.
        chat.updateChatDraft("Hi from the game")
        chat.sendChat()
        // Two items means the sent line joined the welcome line. The API read then confirms the
        // server stored both, in that order.
        waitFor("the line sent") { chat.chatItems.size == 2 }
        assertEquals(listOf("Welcome", "Hi from the game"), host.container.apiClient.api.streamChat(streamId).requireData().map { it.text })
        viewer.closeStream()
        // Closing the stream clears the overlay's session again.
        assertEquals(null, overlay.findChatSession())
    }

    @Test
    fun `the own live stream's chat shows in the host's chat overlay`() = runBlocking {
        val host = signedUpController(server, scope, "Streamer")
        val studio = host.studio
        studio.title = "Building"
        studio.captureSource = CaptureSource.Obs
        studio.startStream()
        // The overlay is only asked once both the live flag and the studio's session are set.
        waitFor("the stream to go live") { studio.isOwnStreamLive() && studio.liveSession != null }
        val chat = host.chatOverlay.findChatSession()!!
        assertSame(studio.liveSession, chat)
        chat.updateChatDraft("Hello chat")
        chat.sendChat()
        waitFor("the line") { chat.chatItems.size == 1 }
        // Stops the stream this test started.
        studio.stopAll()
    }

    /**
     * The companion's init runs once, when the class is first loaded. That sets the data-directory
     * property to a fresh temporary folder before any test builds a controller.
     */
    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("chat-overlay").toString())
        }
    }
}
