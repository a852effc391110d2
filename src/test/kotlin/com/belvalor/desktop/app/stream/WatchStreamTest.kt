package com.belvalor.desktop.app.stream

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.AuthRepository
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.TokenStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.StreamChatRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn
import stubs.backend.StreamRecord

class WatchStreamTest {
    companion object {
        // AppDataPaths.dataDir is resolved once per JVM, so the program's data folder is set before any test.
        private val dataDir: Path = Files.createTempDirectory("watch").also { System.setProperty("pickle.dataDir", it.toString()) }
    }

    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    private fun register(auth: AuthRepository, name: String) = runBlocking {
        val email = "$name@example.com"
        auth.sendEmailCode(email, "en")
        auth.verifyEmailCode(email, server.log.lastEmailCode(email)!!)
        auth.register(RegisterRequest(name, email, "secret12", "@$name", "a", "c", "2000-01-31", "DE", "en", true))
        auth.fetchCurrentUser()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `watching a listed stream loads its chat, sends a reply and gets the host's next line`() = runBlocking {
        // The host: its own folder and account; its stream is live on the stand-in with one chat line.
        val hostDir = Files.createTempDirectory("host")
        val hostSession = SessionStore(hostDir.resolve("session.bin"), sessionCodec())
        val hostClient = AuthApiClient(hostSession, DeviceIdentity.loadOrCreate(hostDir), server.baseUrl)
        val host = register(AuthRepository(hostClient, hostSession, TokenStore(hostDir.resolve("trust.bin"), sessionCodec())), "host")
        synchronized(server.store) {
            server.store.streams += StreamRecord(server.store.nextId(), host.userId, "Speedrun", "", "minecraft", Instant.now())
        }
        val streamId = hostClient.api.streams().requireData().single().id
        hostClient.api.sendStreamChat(streamId, StreamChatRequest("Welcome")).requireData()

        // The viewer, as the program builds it.
        val app = AppViewModel(scope, SessionStore(dataDir.resolve("session.bin"), sessionCodec()), server.baseUrl)
        val controller = AppController(app, scope, register(app.authRepository, "viewer"))
        controller.loadStreams()
        waitFor("the stream list") { controller.liveStreams.isNotEmpty() }
        controller.watchStream(controller.liveStreams.single())
        assertEquals(AppDestination.WatchDestination, controller.route)

        val session = controller.liveSession!!
        waitFor("the chat history") { session.chatItems.isNotEmpty() }
        val welcome = (session.chatItems.single() as LiveStreamMessageItem).message
        assertEquals("Welcome" to host.userId, welcome.text to welcome.authorUserId)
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
        hostClient.api.sendStreamChat(streamId, StreamChatRequest("Thanks")).requireData()
        waitFor("the host's line") { session.chatItems.size == 3 }
        assertEquals("Thanks", (session.chatItems.last() as LiveStreamMessageItem).message.text)
        controller.closeStream()
    }
}
