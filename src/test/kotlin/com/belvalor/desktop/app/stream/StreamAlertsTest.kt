/*
 * Checks that an alert fired from the studio's alert overlay is drawn into the video a
 * VideoBroadcaster writes. GreySource feeds flat mid-grey frames, and the broadcaster records them
 * to an mp4 in a temporary folder, with the overlay attached before start. After the test alert
 * has run for about a second, a frame near the end of the file is decoded. The pixels inside the
 * alert's box are then compared with the grey.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.ui.graphics.toAwtImage
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.media.FrameSource
import com.belvalor.desktop.media.RectLayout
import com.belvalor.desktop.media.StreamState
import com.belvalor.desktop.media.VideoBroadcaster
import com.belvalor.desktop.media.VideoEditor
import com.belvalor.desktop.media.VideoPreset
import com.belvalor.desktop.media.VideoThumbnails
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.bytedeco.javacv.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.backend.BackendStandIn

class StreamAlertsTest {
    // A grey picture at about 30 fps in place of the screen.
    private class GreySource : FrameSource {
        override val width = 320
        override val height = 240
        private val frame = Frame(width, height, Frame.DEPTH_UBYTE, 4)
        /**
         * Every byte is 0x80, so all four channels are mid-grey. Stride times height sizes the
         * array to fill the frame's whole buffer.
         */
        private val grey = ByteArray(frame.imageStride * height) { 0x80.toByte() }

        override fun start() {}

        override fun grabFrame(): Frame {
            // Sleeping 33 ms per call paces capture at about 30 frames a second.
            Thread.sleep(33)
            (frame.image[0] as ByteBuffer).position(0).put(grey).position(0)
            // The same Frame object is refilled and returned on every call.
            return frame
        }

        override fun close() {}
    }

    @Test
    fun `the studio's test alert is drawn into the outgoing video in its box`(@TempDir dir: File) {
        val server = BackendStandIn.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val file = File(dir, "alert.mp4")
        val broadcaster = VideoBroadcaster(VideoPreset.P720F30, file.path, "mp4", grabberFactory = { GreySource() }, stableMs = 0L)
        val alerts = signedUpController(server, scope, "Host").studio.alertOverlay
        try {
            // attachPlayer runs before start. The broadcaster must then report Live within 10 s,
            // and the assertion message carries its errorMessage.
            alerts.attachPlayer(broadcaster)
            broadcaster.start()
            val end = System.currentTimeMillis() + 10_000
            while (broadcaster.state != StreamState.Live && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(StreamState.Live, broadcaster.state, broadcaster.errorMessage)
            alerts.showTestAlert()
            // A second of frames while the alert shows, past its fade-in.
            val shown = broadcaster.frameCount
            waitFor("the alert's frames") { broadcaster.frameCount >= shown + 30 }
        } finally {
            broadcaster.stop()
            scope.cancel()
            server.stop()
        }
        // At the end the alert is fully shown; inside its box the picture is no longer plain grey.
        val (x, y, w, h) = RectLayout.toPixelBounds(alerts.alertBox, 320, 240).toList()
        val picture = VideoThumbnails.grabFrame(file, atMs = VideoEditor.getDurationMillis(file) - 100, target = 320)!!.toAwtImage()
        // Masking with 0xFF keeps the lowest byte of each ARGB pixel. A pixel counts as changed
        // when that byte is more than 0x30 away from the 0x80 grey.
        val changed = (x until x + w).sumOf { px -> (y until y + h).count { py -> Math.abs((picture.getRGB(px, py) and 0xFF) - 0x80) > 0x30 } }
        // More than a tenth must differ, so a 40×20 box of 800 pixels needs at least 81.
        assertTrue(changed > w * h / 10, "$changed of ${w * h} pixels differ")
    }
}
