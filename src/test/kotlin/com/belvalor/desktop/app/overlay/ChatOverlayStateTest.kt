package com.belvalor.desktop.app.overlay

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class ChatOverlayStateTest {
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
    fun `moved bounds and opacity are saved in the overlay settings and read back`() {
        val controller = controller("anna")
        controller.player.updateColorRange(120, 80, 360, 540)
        controller.player.adjustOpacity(increase = false)
        val saved = controller.container.settingsStore.settings
        assertEquals(listOf(120, 80, 360, 540), listOf(saved.overlayX, saved.overlayY, saved.overlayWidth, saved.overlayHeight))
        assertEquals(controller.player.getOpacity(), AvatarEditorState(controller).getOpacity())
    }

    @Test
    fun `mouse-through needs the open chat overlay and ends when it closes`() {
        val overlay = controller("ben").player
        overlay.toggleOverlay()
        assertFalse(overlay.isOverlayVisible())
        overlay.toggleBadge()
        overlay.toggleOverlay()
        assertTrue(overlay.isBadgeVisible() && overlay.isOverlayVisible())
        overlay.toggleBadge()
        assertFalse(overlay.isOverlayVisible())
    }

    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("overlay-data").toString())
        }
    }
}
