package com.belvalor.desktop

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.desktop.core.WindowBounds
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.domain.model.LoginResult
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartJobsTest : StandInTest(Dispatchers.IO) {
    private val dir = Files.createTempDirectory("start-jobs")
    /**
     * Keeps the session in this instance's own temporary directory.
     */
    private val app = AppViewModel(scope, SessionStore(dir.resolve("session.bin"), sessionCodec()), server.baseUrl)

    private fun signUp(name: String = "anna"): AppController = runBlocking {
        val auth = app.authRepository
        auth.sendEmailCode("$name@example.com", "en")
        auth.verifyEmailCode("$name@example.com", server.log.lastEmailCode("$name@example.com")!!)
        val user = auth.register(
            RegisterRequest(name, "$name@example.com", "secret12", "@$name", "a", "c", "2000-01-31", "DE", "en", true),
        ) as LoginResult.Success
        AppController(app, scope, user.profile)
    }

    @Test
    fun `the main window's moved bounds are read back after a restart`() {
        val controller = signUp()
        val window = WindowState(position = WindowPosition(100.dp, 80.dp), size = DpSize(900.dp, 700.dp))
        // Launched before the position and size change, so the tracker sees both updates.
        scope.launch { TrackWindowPosition(window, controller, app).invoke(this) }
        window.position = WindowPosition(150.dp, 120.dp)
        window.size = DpSize(1000.dp, 640.dp)
        // Outside a composition, state writes reach snapshot observers only after apply
        // notifications are sent.
        Snapshot.sendApplyNotifications()

        // The next start reads the file as MainKt's savedWindowBounds does.
        val saved = { LocalSettingsStore(AppDataPaths.dataDir.resolve("settings.json")).settings }
        waitFor("saved bounds") { saved().windowX == 150 }
        val s = saved()
        val screen = Rectangle(0, 0, 1920, 1080)
        val bounds = WindowBounds.findOverlapping(Rectangle(s.windowX!!, s.windowY!!, s.windowWidth!!, s.windowHeight!!), listOf(screen))
        // With one 1920x1080 screen, 150 + 1000 and 120 + 640 both stay inside it, so clamping
        // returns the saved rectangle unchanged.
        assertEquals(Rectangle(150, 120, 1000, 640), WindowBounds.clampToBestMonitor(bounds!!, listOf(screen)))
    }

    @Test
    fun `a screenshot is shared to the feed composer`() {
        val controller = signUp()
        val shots = controller.screenshots
        val file = dir.resolve("shot.png").toFile()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
        // Marks the file as the pending screenshot so the test can check that sharing clears it.
        shots.screenshot = file

        shots.shareScreenshot(file)
        assertEquals(listOf(file), controller.attachments)
        assertEquals(AppDestination.HomeDestination, controller.route)
        assertNull(shots.screenshot)
    }

    @Test
    fun `a screenshot is sent to a friend's chat`() {
        // This account signs up first so its user id can be the chat target; the second signUp
        // gives the controller under test.
        val ben = signUp("ben").user.userId
        val controller = signUp()
        val file = dir.resolve("shot.png").toFile()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
        controller.screenshots.screenshot = file

        controller.screenshots.sendScreenshot(file, ben)
        // The cast fails unless sending opened a direct chat.
        val chat = controller.chat.activeChat as DirectChatViewModel
        assertEquals(ben to Attachment.Media(file), chat.threadId to chat.attachment)
        assertEquals(AppDestination.ConnectDestination, controller.route)
        assertNull(controller.screenshots.screenshot)
    }

    @Test
    fun `a screenshot of the X display is written as PNG into the chosen folder`() {
        // Off Windows the capture grabs $DISPLAY, else :0; without either a private Xvfb serves :0.
        val socket = java.io.File("/tmp/.X11-unix/X0")
        // Starts Xvfb only when neither DISPLAY nor the :0 socket exists; otherwise xvfb stays
        // null and nothing is destroyed.
        val xvfb = if (System.getenv("DISPLAY") == null && !socket.exists()) {
            ProcessBuilder("/usr/bin/Xvfb", ":0", "-screen", "0", "320x240x24", "-nolisten", "tcp").start()
        } else {
            null
        }
        try {
            // Xvfb needs time to create its socket before the capture can connect.
            waitFor("display") { System.getenv("DISPLAY") != null || socket.exists() }
            val controller = signUp()
            val folder = dir.resolve("shots")
            app.settingsStore.updateSettings { it.copy(screenshotFolder = folder.toString()) }
            var result: Pair<java.io.File?, String?>? = null
            controller.screenshots.captureScreenshot { file, error -> result = file to error }
            waitFor("capture") { result != null }
            val (file, error) = result!!
            // The null error and the file's folder are checked in one comparison.
            assertEquals(null to folder.toFile(), error to file?.parentFile)
            assertTrue(ImageIO.read(file).width > 0)
            assertEquals(file, controller.screenshots.screenshot)
        } finally {
            xvfb?.destroy()
        }
    }

    @Test
    fun `a running game found by the process scan is reported to the server`() {
        val controller = signUp()
        // A copy of /bin/sleep named cs2.exe gives the scan a process with that name, running for
        // 30 seconds.
        val game = dir.resolve("cs2.exe")
        Files.copy(java.nio.file.Path.of("/bin/sleep"), game, StandardCopyOption.REPLACE_EXISTING)
        game.toFile().setExecutable(true)
        val process = ProcessBuilder(game.toString(), "30").start()
        try {
            controller.gamePresence.start()
            val me = { server.store.users.single { it.email == "anna@example.com" } }
            waitFor("game activity") { me().activeGame == "cs2" }
            assertEquals("cs2", controller.gamePresence.getTitleState())
            // The client counts the game as reported once the server's answer is back.
            Thread.sleep(1000)
            // Stopping clears the game shown to friends.
            controller.gamePresence.stop()
            waitFor("cleared game") { me().activeGame == "" }
        } finally {
            // Runs even after a failed assertion: it stops the scan with clearRemote = false, and
            // the sleeping process is killed either way.
            controller.gamePresence.stop(clearRemote = false)
            process.destroy()
        }
    }
}
