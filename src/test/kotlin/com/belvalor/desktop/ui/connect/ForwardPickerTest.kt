package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.signedUpController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class ForwardPickerTest {
    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob())

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `a click on a chat row of the forward picker selects it as a target and a second click drops it`() {
        val anna = signedUpController(server, scope, "anna").apply { chat.onStart() }
        val ben = signedUpController(server, scope, "ben")
        anna.chat.open(ChatTarget.Direct(ben.user.userId))
        (anna.chat.activeChat as DirectChatViewModel).sendText("hello")
        val end = System.currentTimeMillis() + 10_000
        while (anna.chat.items.isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the chat list" }
            anna.chat.refresh()
            Thread.sleep(100)
        }
        val items = anna.chat.items
        val selected = mutableStateOf<Set<ChatTarget>>(emptySet())
        val scene = ImageComposeScene(400, 200) {
            val rows = ChatListItemRenderer(items, anna, anna.container, selected)
            LazyColumn { items(items.size) { rows(this, it, currentComposer, 0) } }
        }
        fun click(time: Long) {
            scene.render(time)
            scene.sendPointerEvent(PointerEventType.Press, Offset(100f, 20f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(100f, 20f))
            scene.render(time + 1_000_000)
        }

        click(0)
        assertEquals(setOf(ChatTarget.Direct(ben.user.userId)), selected.value)
        click(100_000_000)
        assertEquals(emptySet<ChatTarget>(), selected.value)
        scene.close()
    }
}
