package com.belvalor.desktop.app.chat

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class DirectChatTest {
    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob())

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /** A signed-up account's controller, built as the program builds it, with its chat started. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name).apply {
        chat.onStart()
        waitFor("$name's socket") { isRealtime() }
    }

    private fun waitFor(what: String, millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun AppController.texts() = (chat.activeChat as DirectChatViewModel).messages.map { it.mine to it.text }

    @Test
    fun `two accounts exchange direct messages live over the socket`() {
        val anna = controller("anna")
        val ben = controller("ben")
        anna.chat.open(ChatTarget.Direct(ben.user.userId))
        ben.chat.open(ChatTarget.Direct(anna.user.userId))

        (anna.chat.activeChat as DirectChatViewModel).sendText("Hi Ben")
        waitFor("Ben to see Anna's message") { ben.texts() == listOf(false to "Hi Ben") }
        (ben.chat.activeChat as DirectChatViewModel).sendText("Hi Anna")
        waitFor("Anna to see Ben's answer") { anna.texts() == listOf(true to "Hi Ben", false to "Hi Anna") }

        waitFor("Ben's chat list") { ben.chat.conversations.isNotEmpty() }
        assertEquals(anna.user.userId, ben.chat.conversations.single().partner.userId)
        assertEquals("Hi Anna", ben.chat.conversations.single().lastMessage?.text)
    }

    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("chat-data").toString())
        }
    }
}
