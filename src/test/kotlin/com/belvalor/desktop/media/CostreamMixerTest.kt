/*
 * Checks CostreamMixer end to end. An MP4 of solid blue is written through FfmpegRecorderSink and
 * played by a StreamPlayer as the partner. The mixer then gets solid red frames plus silent audio
 * for about a second while it writes an FLV. After both are closed, a frame grabbed from the FLV
 * at 500 ms must be 1280x720, red on the left half and blue on the right. The partner must have a
 * decoded frame before the mixer starts, which the polling loop waits up to ten seconds for.
 */
package com.belvalor.desktop.media

import androidx.compose.ui.graphics.toAwtImage
import java.io.File
import java.nio.ByteBuffer
import org.bytedeco.javacv.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CostreamMixerTest {

    /**
     * Builds a 320x240 BGRA frame with every pixel set to the given bytes and full alpha; the
     * arguments follow byte order, blue first.
     */
    private fun solid(blue: Int, green: Int, red: Int) = Frame(320, 240, Frame.DEPTH_UBYTE, 4).also { frame ->
        val buffer = frame.image[0] as ByteBuffer
        for (i in 0 until frame.imageStride * 240 step 4) {
            buffer.put(i, blue.toByte()).put(i + 1, green.toByte()).put(i + 2, red.toByte()).put(i + 3, -1)
        }
    }

    @Test
    fun `the mix shows the own picture on the left and the partner's on the right`(@TempDir dir: File) {
        // The partner's stream: ten seconds of a blue picture, longer than FFmpeg reads while probing.
        val partnerFile = File(dir, "partner.mp4")
        val partnerSink = FfmpegRecorderSink(partnerFile.path, "mp4", 320, 240, VideoPreset.P720F30)
        partnerSink.start()
        val blue = solid(220, 0, 0)
        repeat(300) { partnerSink.writeFrame(blue) }
        partnerSink.close()

        val partner = StreamPlayer(partnerFile.path)
        val deadline = System.currentTimeMillis() + 10_000
        while (partner.withLatestFrame { it == null } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val output = File(dir, "mix.flv")
        val mixer = CostreamMixer(output.path, VideoPreset.P720F30, false, partner, "Waiting")
        val red = solid(0, 0, 220)
        repeat(30) {
            mixer.submitFrame(red)
            // Each frame comes with 1920 silent samples, and the 33 ms pause paces the 30 frames
            // at roughly 30 fps.
            mixer.processAudio(ShortArray(1920), 1920)
            Thread.sleep(33)
        }
        assertEquals(CostreamMixer.StreamState.Live, mixer.state())
        mixer.close()
        partner.close()

        // (320, 360) and (960, 360) are the centres of the left and right halves of the 1280x720
        // picture.
        val picture = checkNotNull(VideoThumbnails.grabFrame(output, atMs = 500, target = 1280)).toAwtImage()
        assertEquals(1280 to 720, picture.width to picture.height)
        val left = picture.getRGB(320, 360)
        val right = picture.getRGB(960, 360)
        // getRGB packs ARGB, so shifting by 16 gives red and the low byte gives blue; the left
        // must be mostly red, the right mostly blue.
        assertTrue((left shr 16 and 0xFF) > 180 && (left and 0xFF) < 60, "left %06X".format(left and 0xFFFFFF))
        assertTrue((right and 0xFF) > 180 && (right shr 16 and 0xFF) < 60, "right %06X".format(right and 0xFFFFFF))
    }
}
