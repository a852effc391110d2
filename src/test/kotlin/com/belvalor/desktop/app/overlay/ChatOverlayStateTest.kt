/*
 * Tests the chat overlay's saved state and its click-through rule. WindowStateObserver watches
 * window moves and resizes and writes position and size into the settings store. A second
 * controller built afterwards reads the same data folder, which the companion sets once for the
 * class before any controller exists.
 */
package com.belvalor.desktop.app.overlay

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.until
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.overlay.WindowStateObserver
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatOverlayStateTest : StandInTest() {
    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

    @Test
    fun `a moved and resized window and the opacity are saved and found again after a restart`() = runBlocking {
        val controller = controller("anna")
        val state = WindowState(position = WindowPosition(10.dp, 10.dp), size = DpSize(340.dp, 520.dp))
        // The observer runs in its own coroutine on Default, so runBlocking's thread stays free to
        // change the state and wait.
        val observer = launch(Dispatchers.Default) { WindowStateObserver(state, controller.chatOverlay).invoke(this) }
        state.position = WindowPosition(120.dp, 80.dp)
        state.size = DpSize(360.dp, 540.dp)
        // State changes made outside a composition reach snapshot observers only after apply
        // notifications are sent.
        Snapshot.sendApplyNotifications()
        until { controller.container.settingsStore.settings.run { listOf(overlayX, overlayY, overlayWidth, overlayHeight) } == listOf(120, 80, 360, 540) }
        // Stopped before the restart so it writes nothing more.
        observer.cancelAndJoin()
        // One step down in opacity is saved and must come back unchanged in the restarted
        // controller.
        controller.chatOverlay.adjustOpacity(increase = false)

        // A new start reads the same data folder's settings.
        val restarted = controller("anna2")
        val saved = restarted.container.settingsStore.settings
        assertEquals(listOf(120, 80, 360, 540), listOf(saved.overlayX, saved.overlayY, saved.overlayWidth, saved.overlayHeight))
        assertEquals(controller.chatOverlay.getOpacity(), restarted.chatOverlay.getOpacity())
    }

    @Test
    fun `mouse-through needs the open chat overlay and ends when it closes`() {
        val overlay = controller("ben").chatOverlay
        // Toggling click-through while the overlay is hidden has no effect.
        overlay.toggleClickThrough()
        assertFalse(overlay.isClickThrough())
        overlay.toggleVisible()
        overlay.toggleClickThrough()
        assertTrue(overlay.isVisible() && overlay.isClickThrough())
        // Hiding the overlay also switches click-through off.
        overlay.toggleVisible()
        assertFalse(overlay.isClickThrough())
    }

    companion object {
        init {
            // Runs when the class is loaded, before any test builds a controller, so every
            // controller here uses this temporary folder.
            System.setProperty("pickle.dataDir", Files.createTempDirectory("overlay-data").toString())
        }
    }
}
