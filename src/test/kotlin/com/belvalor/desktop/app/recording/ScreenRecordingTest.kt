/*
 * Records the real screen through a signed-up controller's recorder, with a pause in the middle of
 * the take, then checks the library and trims a cut with VideoEditor. The test builds its own
 * server and scope. The finally block cancels the scope, stops the server and destroys any display
 * process it started, in that order.
 */
package com.belvalor.desktop.app.recording

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.media.VideoEditor
import com.belvalor.desktop.media.VideoPreset
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class ScreenRecordingTest {
    @Test
    fun `the screen is recorded with a pause left out, listed in the library and trimmed`() {
        // Off Windows the capture grabs $DISPLAY, else :0; without either a private Xvfb serves :0.
        val socket = File("/tmp/.X11-unix/X0")
        // A display process is started only when DISPLAY is unset and the :0 socket is absent;
        // otherwise the existing display is used.
        val xvfb = if (System.getenv("DISPLAY") == null && !socket.exists()) {
            ProcessBuilder("/usr/bin/Xvfb", ":0", "-screen", "0", "320x240x24", "-nolisten", "tcp").start()
        } else {
            null
        }
        val server = BackendStandIn.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Waits for the socket of a started display before recording begins.
            waitFor("display") { System.getenv("DISPLAY") != null || socket.exists() }
            val recorder = signedUpController(server, scope, "Rec").recorder
            recorder.setRecordingFolder(Files.createTempDirectory("recordings").toFile())
            // No audio source is used, so the recording is video only.
            recorder.audioMode = AudioSource.None
            recorder.quality = VideoPreset.P720F30
            recorder.start()
            waitFor("the recording") { recorder.state == RecordingState.Recording }
            Thread.sleep(1_500)
            recorder.togglePause()
            assertEquals(RecordingState.Paused, recorder.state)
            Thread.sleep(1_500)
            recorder.togglePause()
            Thread.sleep(1_500)
            recorder.stop()
            waitFor("the file") { recorder.lastFile != null }

            val item = recorder.files.listRecordings().single()
            assertEquals(recorder.lastFile, item.file)
            val duration = VideoEditor.getDurationMillis(item.file)
            // About 4.5 s of wall time minus the 1.5 s pause leaves roughly 3 s; the 2 to 4 s
            // range allows for start-up and timing slack.
            assertTrue(duration in 2_000..4_000, "$duration ms")

            // The trimmed copy gets its own file in the same folder, which is why two recordings
            // are listed afterwards.
            val trimmed = recorder.files.createFile(item.baseName + "_")
            VideoEditor.trimVideo(item.file, trimmed, VideoEditor.Cut(500, 1_500, false, null), {}, { false })
            // A cut between 500 and 1500 ms should last about 1 s, and 700 to 1300 ms leaves room
            // for slack.
            assertTrue(VideoEditor.getDurationMillis(trimmed) in 700..1_300)
            assertEquals(2, recorder.files.listRecordings().size)
        } finally {
            scope.cancel()
            server.stop()
            xvfb?.destroy()
        }
    }
}
