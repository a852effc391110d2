/*
 * Round-trips frames through FfmpegRecorderSink and reads them back with VideoThumbnails and
 * VideoEditor. record writes 20 BGRA frames paced by 33 ms sleeps, so a clip lasts about two
 * thirds of a second. The first test checks the thumbnail's scaled size, that red stays red and
 * the duration. The second trims 100 to 400 ms of a 640x360 clip, muted and with a centred
 * vertical crop. It then checks that progress reaches 1 and that the output is a portrait 9:16
 * picture.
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

class FfmpegRoundTripTest {

    // 20 BGRA frames at about 30 fps: blue 0, green rising, red 200.
    private fun record(file: File, width: Int, height: Int) {
        val sink = FfmpegRecorderSink(file.path, "mp4", width, height, VideoPreset.P720F30)
        sink.start()
        val frame = Frame(width, height, Frame.DEPTH_UBYTE, 4)
        val buffer = frame.image[0] as ByteBuffer
        repeat(20) { index ->
            for (y in 0 until height) for (x in 0 until width) {
                // Rows lie imageStride bytes apart, which may exceed width * 4, so the offset uses
                // the stride.
                val at = y * frame.imageStride + x * 4
                // Bytes are B, G, R, A: green rises by 4 per frame and reaches 19 * 4 = 76 at
                // most.
                buffer.put(at, 0).put(at + 1, (index * 4).toByte()).put(at + 2, 200.toByte()).put(at + 3, -1)
            }
            sink.writeFrame(frame)
            // Paces frames at about 30 fps, so 20 frames span roughly 660 ms.
            Thread.sleep(33)
        }
        sink.close()
    }

    @Test
    fun `frames from the recorder sink read back as a thumbnail and a duration`(@TempDir dir: File) {
        val file = File(dir, "clip.mp4")
        record(file, 320, 240)

        val thumbnail = checkNotNull(VideoThumbnails.thumbnail(file, target = 160))
        // A 320x240 source fitted to a 160 target keeps 4:3, giving 160x120.
        assertEquals(160, thumbnail.width)
        assertEquals(120, thumbnail.height)
        // BGRA in, BGRA out: the picture stays red, not blue.
        val rgb = thumbnail.toAwtImage().getRGB(80, 60)
        // Red near 200 and blue under 40 show the channels were not swapped.
        assertTrue((rgb shr 16 and 0xFF) in 170..230 && (rgb and 0xFF) < 40, "pixel %06X".format(rgb and 0xFFFFFF))
        // 20 frames at about 33 ms is roughly 660 ms; the range leaves room for timing slack.
        assertTrue(VideoEditor.getDurationMillis(file) in 400L..1500L)
    }

    @Test
    fun `a trimmed vertical crop is a shorter 9 by 16 clip`(@TempDir dir: File) {
        val input = File(dir, "wide.mp4")
        record(input, 640, 360)
        val output = File(dir, "cut.mp4")
        var progress = 0f
        VideoEditor.trimVideo(
            input,
            output,
            VideoEditor.Cut(100, 400, mute = true, vertical = VideoEditor.Vertical(VideoEditor.VerticalMode.Crop, 0.5f)),
            onProgress = { progress = it },
            isCancelled = { false },
        )

        assertEquals(1f, progress)
        val thumbnail = checkNotNull(VideoThumbnails.thumbnail(output, target = 320))
        // A 9:16 picture fitted to a 320 target is 320 tall and 320 * 9 / 16 = 180 wide.
        assertEquals(180, thumbnail.width)
        assertEquals(320, thumbnail.height)
        // The sink stamps frames as they come, so a busy machine may leave fewer of them in the cut.
        assertTrue(VideoEditor.getDurationMillis(output) in 1L..400L)
    }
}
