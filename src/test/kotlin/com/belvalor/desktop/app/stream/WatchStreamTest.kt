/*
 * Tests watching from the app's side against the test server, while other accounts act through
 * bare API clients. Each account signs up by requesting an email code, reading it from the server
 * log and verifying it. App controllers keep their session files in one temp data folder set for
 * the whole JVM, while bare clients each get their own folder. Streams are inserted straight into
 * the server's store, and the tests drive the session's chat, moderation and follow actions,
 * checking both the session and the server.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.AuthRepository
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.TokenStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.PinStreamChatRequest
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.StreamChatRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.StreamRecord

class WatchStreamTest : StandInTest(Dispatchers.IO) {
    companion object {
        // AppDataPaths.dataDir is resolved once per JVM, so the program's data folder is set before any test.
        private val dataDir: Path = Files.createTempDirectory("watch").also { System.setProperty("pickle.dataDir", it.toString()) }
    }

    /**
     * The email code is read back from the server log and must be verified before register; the
     * result is the fetched current user.
     */
    private fun register(auth: AuthRepository, name: String) = runBlocking {
        val email = "$name@example.com"
        auth.sendEmailCode(email, "en")
        auth.verifyEmailCode(email, server.log.lastEmailCode(email)!!)
        auth.register(RegisterRequest(name, email, "secret12", "@$name", "a", "c", "2000-01-31", "DE", "en", true))
        auth.fetchCurrentUser()
    }

    /** An account outside the program, talking to the stand-in through the program's client. */
    private fun client(name: String): Pair<AuthApiClient, String> {
        // Each account gets its own temp folder, so session, device identity and trust files are
        // never shared.
        val dir = Files.createTempDirectory(name)
        val session = SessionStore(dir.resolve("session.bin"), sessionCodec())
        val client = AuthApiClient(session, DeviceIdentity.loadOrCreate(dir), server.baseUrl)
        return client to register(AuthRepository(client, session, TokenStore(dir.resolve("trust.bin"), sessionCodec())), name).userId
    }

    /** The program, signed up as [name]. */
    private fun controller(name: String): AppController {
        // Session files are named per account under the shared data folder, so two controllers in
        // one test keep separate sessions.
        val app = AppViewModel(scope, SessionStore(dataDir.resolve("$name.bin"), sessionCodec()), server.baseUrl)
        return AppController(app, scope, register(app.authRepository, name))
    }

    /**
     * Adds a stream record directly under the store lock, taking its id from nextId, and returns
     * that id.
     */
    private fun liveStream(hostId: String): Long = synchronized(server.store) {
        StreamRecord(server.store.nextId(), hostId, "Speedrun", "", "minecraft", Instant.now()).also { server.store.streams += it }.id
    }

    /**
     * The viewer's reply carries the host's Welcome line as its target, the draft clears once
     * sent, and the server history then holds both lines with the reply text. A later host line
     * must arrive over the chat socket.
     */
    @Test
    fun `watching a listed stream loads its chat, sends a reply and gets the host's next line`() = runBlocking {
        // The host's stream is live on the stand-in with one chat line; the viewer is the program.
        val (hostClient, hostId) = client("host")
        val streamId = liveStream(hostId)
        hostClient.api.sendStreamChat(streamId, StreamChatRequest("Welcome")).requireData()
        val controller = controller("viewer")
        controller.loadStreams()
        waitFor("the stream list") { controller.liveStreams.isNotEmpty() }
        controller.watchStream(controller.liveStreams.single())
        // Watching a listed stream also moves the app to the watch destination.
        assertEquals(AppDestination.WatchDestination, controller.route)

        val session = controller.liveSession!!
        waitFor("the chat history") { session.chatItems.isNotEmpty() }
        val welcome = (session.chatItems.single() as LiveStreamMessageItem).message
        assertEquals("Welcome" to hostId, welcome.text to welcome.authorUserId)
        // The view is counted on the server after the session opens, so the count is awaited
        // separately.
        waitFor("the view to count") { session.stream.viewerCount == 1L }

        session.replyMessage = welcome
        session.updateChatDraft("Hi!")
        session.sendChat()
        waitFor("the line to be sent") { session.chatItems.size == 2 }
        assertEquals("", session.chatDraft)
        val history = hostClient.api.streamChat(streamId).requireData()
        assertEquals(listOf("Welcome", "Hi!"), history.map { it.text })
        assertEquals("Welcome", history.last().replyToText)

        // A line the host sends now reaches the viewer through the stream's chat socket.
        waitFor("the chat socket") { "chat socket open on stream $streamId" in server.log.lines() }
        // The host sends only after the log shows the socket open, so this line can reach the
        // session by push, making three items.
        hostClient.api.sendStreamChat(streamId, StreamChatRequest("Thanks")).requireData()
        waitFor("the host's line") { session.chatItems.size == 3 }
        assertEquals("Thanks", (session.chatItems.last() as LiveStreamMessageItem).message.text)
        // Closes the session so it does not outlive the test.
        controller.closeStream()
    }

    /**
     * The host opens their own stream, so the session is marked owner, and its like, pin and
     * delete each show on the server through the viewer's client. The viewer's own pin request is
     * answered with HTTP 403.
     */
    @Test
    fun `the host likes, pins and deletes a viewer's line on their own stream`() = runBlocking {
        val host = controller("streamer")
        val streamId = liveStream(host.user.userId)
        val (viewerClient, _) = client("fan")
        val line = viewerClient.api.sendStreamChat(streamId, StreamChatRequest("First!")).requireData()

        host.openStream(streamId)
        waitFor("the host's session") { host.liveSession?.chatItems?.size == 1 }
        val session = host.liveSession!!
        assertEquals(true, session.isOwner)

        session.toggleReaction()
        // The like is checked through the server's reaction count, polled via the viewer's client.
        waitFor("the like") { runBlocking { viewerClient.api.stream(streamId).requireData().reactionCount } == 1L }

        val message = (session.chatItems.single() as LiveStreamMessageItem).message
        session.pinMessage(message)
        waitFor("the pin") { session.pinnedMessage?.text == "First!" }
        assertEquals(true, viewerClient.api.streamChat(streamId).requireData().single().isPinned)

        session.deleteChatMessage(message)
        waitFor("the delete") { session.chatItems.isEmpty() }
        assertEquals(emptyList<String>(), viewerClient.api.streamChat(streamId).requireData().map { it.text })

        // The viewer may not pin on someone else's stream.
        val refused = viewerClient.api.pinStreamChat(streamId, PinStreamChatRequest("pickle", line.externalMessageId))
        // The pin call returns a response rather than throwing, so its status code is read
        // directly.
        assertEquals(403, refused.code())
    }

    /**
     * The follow is made through the API and loaded into the follow list as at startup, so the
     * session opens already followed. Each followAuthor call flips isFollowed at once, before the
     * server changes, and the waits on the store then confirm it.
     */
    @Test
    fun `Unfollow on the watch screen turns the label to Follow, and the next click follows again`() {
        val (_, hostId) = client("idol")
        val streamId = liveStream(hostId)
        val viewer = controller("admirer")
        runBlocking { viewer.container.apiClient.api.follow(hostId) }
        // What the program reads at its start.
        viewer.postFeed.loadFollowing()
        waitFor("the follow list") { viewer.postFeed.isFollowing(hostId) }
        viewer.openStream(streamId)
        waitFor("the session") { viewer.liveSession?.stream?.isFollowingAuthor == true }
        val session = viewer.liveSession!!
        assertTrue(session.isFollowed)

        session.followAuthor()
        assertFalse(session.isFollowed)
        waitFor("the unfollow") { synchronized(server.store) { !server.store.isFollowing(viewer.user.userId, hostId) } }
        session.followAuthor()
        assertTrue(session.isFollowed)
        waitFor("the follow") { synchronized(server.store) { server.store.isFollowing(viewer.user.userId, hostId) } }
        viewer.closeStream()
    }
}
