/*
 * Exercises VideoBroadcaster writing to an MP4 file, with GreySource in place of screen capture,
 * and checks WasapiLoopback off Windows. The first test waits for Live, lets ten frames through,
 * switches playbackMode to Pause, waits for ten more frames and stops. It then expects exactly one
 * live change, the converter at the source width, and a dark pause card near the end of the file.
 * The second test checks that system sound off Windows is an inactive source.
 */
package com.belvalor.desktop.media

import androidx.compose.ui.graphics.toAwtImage
import com.belvalor.desktop.app.waitFor
import com.sun.jna.Platform
import java.io.File
import java.nio.ByteBuffer
import org.bytedeco.javacv.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VideoBroadcasterTest {

    // A grey picture at about 30 fps in place of the screen.
    private class GreySource : FrameSource {
        override val width = 320
        override val height = 240
        /**
         * One frame filled with 0x80 in every byte, returned by every grab and never written
         * again.
         */
        private val frame = Frame(width, height, Frame.DEPTH_UBYTE, 4).also {
            val buffer = it.image[0] as ByteBuffer
            for (i in 0 until it.imageStride * height) buffer.put(i, 0x80.toByte())
        }

        override fun start() {}

        override fun grabFrame(): Frame {
            // The 33 ms sleep paces grabs at about 30 frames per second.
            Thread.sleep(33)
            return frame
        }

        override fun close() {}
    }

    @Test
    fun `a recording to a file goes live, shows the pause card and plays back`(@TempDir dir: File) {
        val file = File(dir, "recording.mp4")
        val live = mutableListOf<Boolean>()
        // Live changes are appended under a lock on the list, which the test reads after stop.
        val broadcaster = VideoBroadcaster(
            config = VideoPreset.P720F30,
            url = file.path,
            format = "mp4",
            grabberFactory = { GreySource() },
            loopbackFactory = { WasapiLoopback() },
            stableMs = 0L,
            onLiveChanged = { synchronized(live) { live += it } },
            labelProvider = { "Paused" to "Back soon" },
        )
        broadcaster.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds; the assert message carries the broadcaster's error, if any.
        while (broadcaster.state != StreamState.Live && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(StreamState.Live, broadcaster.state, broadcaster.errorMessage)
        waitFor("ten frames") { broadcaster.frameCount >= 10 }
        broadcaster.playbackMode = StatusIcon.Pause
        // Frames counted after this switch belong to the pause card.
        val paused = broadcaster.frameCount
        waitFor("the pause card's frames") { broadcaster.frameCount >= paused + 10 }
        broadcaster.stop()

        // Exactly one true and no false is expected from the callback over the whole run, stop
        // included.
        assertEquals(listOf(true), live)
        assertTrue(broadcaster.frameCount >= 10, "${broadcaster.frameCount} frames")
        assertEquals(320, broadcaster.converter.frameWidth)
        // The last frames are the pause card: dark, not the grey source picture.
        val thumbnail = checkNotNull(VideoThumbnails.grabFrame(file, atMs = VideoEditor.getDurationMillis(file) - 100, target = 320))
        // Keeps the blue byte of the ARGB value; the source is 0x80, so under 0x30 means the card.
        val corner = thumbnail.toAwtImage().getRGB(5, 5) and 0xFF
        assertTrue(corner < 0x30, "corner blue $corner")
    }

    @Test
    fun `system sound off Windows is an inactive source that reads silence`() {
        // assumeFalse skips the test on Windows instead of failing it.
        assumeFalse(Platform.isWindows())
        val loopback = WasapiLoopback()
        assertFalse(loopback.isActive)
        assertFalse(loopback.excludesOwnProcess())
        assertTrue(loopback.isEnded())
        assertEquals(0, loopback.readSamples(ShortArray(1920)))
        // status still gives a non-empty text while inactive.
        assertTrue(loopback.status().isNotEmpty())
        loopback.close()
    }
}
