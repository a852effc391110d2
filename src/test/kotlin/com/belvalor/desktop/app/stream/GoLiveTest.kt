/*
 * Runs whole streaming flows against a running server with two signed-up controllers: a host whose
 * studio starts, schedules, pauses and stops streams, and a watcher who follows them through the
 * API and a live session. Each test sets studio fields such as title and capture source before
 * startStream. Studio and session state change asynchronously, so each test then polls with
 * waitFor. Results are read back from studio and session state and from the watcher's own API
 * calls. Some tests render StudioScreen in an ImageComposeScene and press its buttons by label.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.press
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.recording.CaptureTarget
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.media.StatusIcon
import com.belvalor.desktop.media.StreamState
import com.belvalor.desktop.media.VideoPreset
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.LiveStream
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.imageio.ImageIO
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import com.belvalor.desktop.ui.stream.AppSection
import com.belvalor.desktop.ui.stream.StudioScreen
import com.belvalor.desktop.ui.stream.ToggleReminderAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GoLiveTest : StandInTest(Dispatchers.IO) {
    @Test
    fun `a cover picked in the studio is uploaded with the start and served to a viewer`() = runBlocking {
        val host = signedUpController(server, scope, "Host")
        val watcher = signedUpController(server, scope, "Watcher")
        // A 32×18 RGB PNG is written to a temp file so its size can be compared after the server
        // round trip.
        val picture = File.createTempFile("cover", ".png").also { ImageIO.write(BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", it) }
        val studio = host.studio
        studio.title = "With a cover"
        studio.captureSource = CaptureSource.Obs
        // The picture is passed through outputFile. After the start, the server must report the
        // cover mode as custom for the viewer.
        studio.outputFile = picture
        studio.startStream()
        // The stream id exists only once currentStream is set, so the API lookup waits for it.
        waitFor("the start") { studio.currentStream != null }
        val seen = watcher.container.apiClient.api.stream(studio.currentStream!!.id).requireData()
        assertEquals("custom", seen.coverMode)
        // The cover key is URL-encoded into the media endpoint's query. Decoding a 32×18 image
        // from the reply shows the bytes served are the uploaded picture.
        val served = URI(server.baseUrl + "api/v1/media?key=" + URLEncoder.encode(seen.coverUri, "UTF-8")).toURL().readBytes()
        assertEquals(32 to 18, ImageIO.read(ByteArrayInputStream(served)).let { it.width to it.height })
        studio.stopAll()
    }

    @Test
    fun `a scheduled stream is listed as upcoming, a viewer sets a reminder, and starting it notifies them`() = runBlocking {
        val host = signedUpController(server, scope, "Host")
        val watcher = signedUpController(server, scope, "Watcher")
        val studio = host.studio
        studio.title = "Tomorrow"
        studio.captureSource = CaptureSource.Obs
        // A start time one day ahead, in dd.MM.yyyy HH:mm form, makes startStream schedule the
        // stream instead of going live, so it shows up in scheduledStreams.
        studio.streamUrl = LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        studio.startStream()
        waitFor("the schedule") { studio.scheduledStreams.isNotEmpty() }
        val scheduled = studio.scheduledStreams.single()
        val api = watcher.container.apiClient.api
        // The watcher's upcoming list, asked for up to 50 entries, must hold exactly this one
        // stream.
        assertEquals(listOf(scheduled.id), api.streams(50, "upcoming").requireData().map { it.id })

        watcher.openStream(scheduled.id)
        waitFor("the watcher's session") { watcher.liveSession != null }
        val session = watcher.liveSession!!
        // toggleReminder completes asynchronously, so the test waits until the session's stream
        // shows reminded before starting it.
        session.toggleReminder()
        waitFor("the reminder") { session.stream.reminded }

        studio.startScheduledStream(scheduled)
        waitFor("the start") { session.stream.status == "live" && studio.currentStream != null }
        // Starting the scheduled entry keeps its id. It must become currentStream, leave
        // scheduledStreams empty and send the reminded watcher exactly one live_stream_starting
        // notification.
        assertEquals(scheduled.id, studio.currentStream?.id)
        assertEquals(emptyList<LiveStream>(), studio.scheduledStreams)
        assertEquals(listOf("live_stream_starting"), api.notifications().requireData().items.map { it.type })
        watcher.closeStream()
        host.studio.stopAll()
    }

    @Test
    fun `the streams list's reminder button follows the server's reply and refuses a stream already live`() = runBlocking {
        val host = signedUpController(server, scope, "Host")
        val watcher = signedUpController(server, scope, "Watcher")
        val studio = host.studio
        studio.title = "Later"
        studio.captureSource = CaptureSource.Obs
        studio.streamUrl = LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        studio.startStream()
        waitFor("the schedule") { studio.scheduledStreams.isNotEmpty() }
        val api = watcher.container.apiClient.api
        // shown is a var because each ToggleReminderAction reports its result through the
        // callback, and the next action is built from that updated copy.
        var shown = api.streams(50, "upcoming").requireData().single()
        // Run twice on the same upcoming stream, the action first turns the reminder on and then
        // turns it off.
        ToggleReminderAction({ shown = it }, shown, api, watcher, watcher.container).runSuspend(this)
        assertTrue(shown.reminded)
        ToggleReminderAction({ shown = it }, shown, api, watcher, watcher.container).runSuspend(this)
        assertFalse(shown.reminded)

        studio.startScheduledStream(studio.scheduledStreams.single())
        waitFor("the start") { studio.currentStream != null }
        // Once the stream is live the toggle is refused: reminded stays false and a toast is set
        // for the watcher.
        ToggleReminderAction({ shown = it }, shown, api, watcher, watcher.container).runSuspend(this)
        assertFalse(shown.reminded)
        assertTrue(watcher.toast != null)
        host.studio.stopAll()
    }

    @Test
    fun `the host goes live from the studio, the watcher plays the picture, sees the pause and the end`() {
        // Off Windows the capture grabs $DISPLAY, else :0; without either a private Xvfb serves :0.
        val socket = File("/tmp/.X11-unix/X0")
        // Xvfb is started only when neither DISPLAY nor the :0 socket exists. The finally block
        // destroys it.
        val xvfb = if (System.getenv("DISPLAY") == null && !socket.exists()) {
            ProcessBuilder("/usr/bin/Xvfb", ":0", "-screen", "0", "320x240x24", "-nolisten", "tcp").start()
        } else {
            null
        }
        val host = signedUpController(server, scope, "Host")
        val watcher = signedUpController(server, scope, "Watcher")
        try {
            // The socket appears some time after Xvfb starts, so nothing is captured until the
            // socket or DISPLAY is there.
            waitFor("display") { System.getenv("DISPLAY") != null || socket.exists() }
            val studio = host.studio
            studio.title = "Speedrun"
            studio.quality = VideoPreset.P720F30
            studio.audioEnabled = false
            studio.startStream()
            // The media session itself must reach Live before the watcher joins, not just a stream
            // record. The wait allows 30 s.
            waitFor("the broadcast", 30_000) { studio.mediaSession?.state == StreamState.Live }
            val stream = studio.currentStream!!

            watcher.openStream(stream.id)
            waitFor("the watcher's session") { watcher.liveSession != null }
            val session = watcher.liveSession!!
            // A nonzero frame width from the player's converter shows that at least one frame has
            // been decoded.
            waitFor("the picture", 40_000) { session.mediaPlayer.converter.frameWidth > 0 }
            assertTrue("publishing" == session.stream.ingestStatus && session.stream.playbackUrl.endsWith("/hls/${stream.id}/index.m3u8"))
            // The player's 30 s tick reports the watch time, which the progression credits.
            waitFor("the watch time", 40_000) { synchronized(server.store) { (server.store.watchSeconds[watcher.user.userId] ?: 0L) > 0L } }

            // The privacy card is drawn while the screen is hidden; a pause takes over from it.
            studio.hideScreen(true)
            assertEquals(StatusIcon.Privacy, studio.mediaSession?.playbackMode)
            // A pause overrides the privacy card. After resume the mode returns to Privacy because
            // the screen is still hidden.
            studio.pauseStream(true)
            waitFor("the pause") { session.stream.isPaused }
            assertEquals(StatusIcon.Pause, studio.mediaSession?.playbackMode)
            studio.pauseStream(false)
            waitFor("the resume") { !session.stream.isPaused }
            assertEquals(StatusIcon.Privacy, studio.mediaSession?.playbackMode)

            studio.stopStream()
            // The end counts only once the watcher's session has seen it and the host's media
            // session has been released.
            waitFor("the end") { session.hasEnded && studio.mediaSession == null }
            assertEquals("ended", session.stream.status)
        } finally {
            // Cleanup sits in finally so that a failed wait still stops the broadcast, closes the
            // watcher and ends any Xvfb this test started.
            host.studio.stopAll()
            watcher.closeStream()
            xvfb?.destroy()
        }
    }

    @Test
    fun `the studio's Go live button starts the stream and its Stop button asks before ending it`() = runBlocking {
        val host = signedUpController(server, scope, "Host")
        val studio = host.studio
        studio.title = "Asked"
        studio.captureSource = CaptureSource.Obs
        ImageComposeScene(1200, 2400) { StudioScreen(host) }.use { scene ->
            scene.press("Go live")
            waitFor("the start") { studio.isOwnStreamLive() }
            val id = studio.currentStream!!.id
            // Stop only opens a confirmation, and the server still reports live while it shows.
            // Keep streaming closes it without ending; only End ends the stream.
            scene.press("Stop the stream")
            assertTrue("End the stream?" in scene.texts())
            assertEquals("live", host.container.apiClient.api.stream(id).requireData().status)
            scene.press("Keep streaming")
            assertFalse("End the stream?" in scene.texts())
            scene.press("Stop the stream")
            scene.press("End")
            waitFor("the end") { studio.currentStream == null }
            assertEquals("ended", host.container.apiClient.api.stream(id).requireData().status)
        }
        studio.stopAll()
    }

    @Test
    fun `in OBS mode the live studio shows the server and key the stream answered`() {
        val host = signedUpController(server, scope, "Host")
        val studio = host.studio
        studio.title = "Through OBS"
        studio.captureSource = CaptureSource.Obs
        studio.startStream()
        waitFor("the start") { studio.currentStream != null }
        // rtmpEndpoint splits the stream's answer into a server address and a key. The address
        // must point at the local server on 127.0.0.1.
        val (address, key) = StreamUtils.rtmpEndpoint(studio.currentStream!!)
        assertTrue(address.startsWith("rtmp://127.0.0.1:") && key.isNotEmpty(), "$address $key")
        ImageComposeScene(1200, 2400) { StudioScreen(host) }.use { scene ->
            scene.render()
            // Both labels and both values must appear as text. The failure message lists every
            // text in the scene.
            assertTrue(scene.texts().containsAll(listOf("Server", address, "Stream key", key)), scene.texts().toString())
        }
        studio.stopAll()
    }

    @Test
    fun `the window source and window recording offer the lister's windows, which off Windows are none`() {
        val host = signedUpController(server, scope, "Host")
        val studio = host.studio
        studio.captureSource = CaptureSource.Window
        ImageComposeScene(1200, 2400) { StudioScreen(host) }.use { scene ->
            scene.render()
            // The lister is expected to return no windows here, so the stream source shows its
            // empty message.
            assertEquals(emptyList<Any>(), studio.windowLister())
            assertTrue("No windows found" in scene.texts())
            // Switching to the Record section with a window target and pressing Refresh must show
            // the same empty message next to the recorder's prompt.
            host.mode = AppSection.Record
            host.recorder.captureMode = CaptureTarget.Window
            scene.press("Refresh")
            assertTrue(scene.texts().containsAll(listOf("No windows found", "Pick the windows to record.")), scene.texts().toString())
        }
    }
}
