package com.belvalor.desktop.app.chat

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.ui.connect.CreateCommunityTask
import com.belvalor.desktop.ui.connect.JoinCommunityAction
import com.belvalor.shared.data.network.Community
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class CommunityChatTest {
    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob())

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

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

    private val AppController.community get() = chat.activeChat as CommunityChatViewModel

    private fun AppController.texts() = community.messages.map { it.mine to it.text }

    /** The create dialog's task: the new community opens, owned, and is listed among the chats. */
    private fun AppController.create(name: String): Community {
        val error = mutableStateOf<String?>(null)
        runBlocking {
            CreateCommunityTask(container, mutableStateOf(name), mutableStateOf("About"), mutableStateOf(""), this@create, {}, error, mutableStateOf(true))
                .runWithScope(this)
        }
        assertNull(error.value)
        waitFor("the new community to open") { (chat.activeChat as? CommunityChatViewModel)?.community?.ownedByMe == true }
        return community.community!!
    }

    @Test
    fun `a created community is found and joined by another account, and both chat in it live`() {
        val anna = controller("anna")
        val ben = controller("ben")
        val created = anna.create("Pickle club")
        waitFor("Anna's community chat list") { anna.chat.communityChats.map { it.name } == listOf("Pickle club") }

        ben.chat.loadCommunities()
        waitFor("Ben to find the community") { ben.chat.communities.any { it.id == created.id && !it.joined } }
        ben.openCommunity(created.id)
        waitFor("Ben's view of it") { ben.community.community != null }
        assertEquals("Join the community to write", ben.community.chatId)
        runBlocking {
            JoinCommunityAction({ ben.community.reload() }, ben.container.apiClient.api, ben.community.community!!, ben, ben.container).execute(this)
        }
        waitFor("Ben to be a member") { ben.community.chatId == null }

        ben.community.sendText("Hi all")
        waitFor("Anna to see Ben's message") { anna.texts() == listOf(false to "Hi all") }
        anna.community.sendText("Welcome, Ben")
        waitFor("Ben to see Anna's answer") { ben.texts() == listOf(true to "Hi all", false to "Welcome, Ben") }
        waitFor("Ben's community chat list") { ben.chat.communityChats.singleOrNull()?.lastMessage == "Welcome, Ben" }
    }
}
