package com.belvalor.desktop.overlay

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class GameOverlayTest {
    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob())

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

    @Test
    fun `a player's row opens the conversation in the overlay's chat tab and reports the player`() {
        val anna = controller("anna")
        val ben = MinecraftWorldPlayerDto(userId = controller("ben").user.userId, username = "ben")
        assertTrue(!anna.overlay.isVisible())

        sendUserAction(anna, ben)
        assertTrue(anna.overlay.isVisible() && !anna.overlay.isChatOpen)
        assertEquals(OverlayState.OverlayMode.Chat, anna.overlay.mode)
        assertEquals(ben.userId, (anna.chat.activeChat as DirectChatViewModel).threadId)

        runBlocking { with(SubmitReportCoroutine(anna, anna.container, ben, "Island")) { invokeWithScope() } }
        assertEquals("Report sent", anna.toast)
    }

    @Test
    fun `showing the overlay outside a world and a call opens the world tab, hiding keeps the mode`() {
        val overlay = controller("cleo").overlay
        overlay.setMode(OverlayState.OverlayMode.Chat)
        overlay.toggleVisible()
        assertEquals(OverlayState.OverlayMode.World, overlay.mode)
        overlay.setMode(OverlayState.OverlayMode.Call)
        overlay.hide()
        assertTrue(!overlay.isVisible())
        assertEquals(OverlayState.OverlayMode.Call, overlay.mode)
    }

    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("game-overlay-data").toString())
        }
    }
}
