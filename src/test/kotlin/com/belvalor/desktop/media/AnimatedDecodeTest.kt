/*
 * Encodes a tiny three-frame clip (red, then green, then blue) with FFmpeg's recorder into a temp
 * file. It hands the bytes to VideoDecoderFactory.decode and checks which reader comes back, the
 * frame count, the colour at each frame's centre and a frame timing. An animated PNG must get
 * NativeVideoDecoder and exact colours. A GIF must get AnimatedImageDecoder and only passes a
 * threshold check, since its palette format cannot keep the colours exact. encode stops and
 * releases the recorder before reading the file, and centerColor closes every image and bitmap it
 * opens.
 */
package com.belvalor.desktop.media

import java.io.File
import java.nio.ByteBuffer
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnimatedDecodeTest {

    // Three 40x30 frames at 5 fps, pure red, green and blue, written by FFmpeg's own encoder.
    private fun encode(file: File, format: String, codec: Int, pixelFormat: Int): ByteArray {
        val recorder = FFmpegFrameRecorder(file, 40, 30, 0)
        recorder.format = format
        recorder.videoCodec = codec
        recorder.pixelFormat = pixelFormat
        recorder.frameRate = 5.0
        recorder.start()
        val frame = Frame(40, 30, Frame.DEPTH_UBYTE, 4)
        val buffer = frame.image[0] as ByteBuffer
        // Frames are BGRA, so byte 2 is red, byte 1 green and byte 0 blue; this order yields red,
        // green, blue frames, and a put of -1 stores 0xFF.
        for (channel in listOf(2, 1, 0)) {
            // Steps one 4-byte pixel at a time over every row, stride padding included.
            for (i in 0 until frame.imageStride * 30 step 4) {
                for (c in 0 until 3) buffer.put(i + c, if (c == channel) -1 else 0)
                buffer.put(i + 3, -1)
            }
            // Declares the raw buffer as BGRA so the recorder converts it to the codec's pixel
            // format.
            recorder.record(frame, avutil.AV_PIX_FMT_BGRA)
        }
        recorder.stop()
        recorder.release()
        return file.readBytes()
    }

    private fun centerColor(reader: VideoFrameReader, index: Int): Int = reader.getFrame(index).use { image ->
        Bitmap().use { bitmap ->
            bitmap.allocN32Pixels(image.width, image.height)
            image.readPixels(bitmap, 0, 0)
            // (20, 15) is the centre of the 40x30 picture; the mask drops alpha so results compare
            // as 0xRRGGBB.
            bitmap.getColor(20, 15) and 0xFFFFFF
        }
    }

    @Test
    fun `an animated png decodes natively frame by frame with its delays`(@TempDir dir: File) {
        val bytes = encode(File(dir, "a.apng"), "apng", avcodec.AV_CODEC_ID_APNG, avutil.AV_PIX_FMT_RGBA)
        val reader = checkNotNull(VideoDecoderFactory.decode(bytes))
        reader.use {
            assertTrue(it is NativeVideoDecoder)
            assertEquals(3, it.frameCount)
            assertEquals(listOf(0xFF0000, 0x00FF00, 0x0000FF), (0 until 3).map { index -> centerColor(it, index) })
            // Going back replays from the first frame.
            assertEquals(0xFF0000, centerColor(it, 0))
            // At 5 fps a frame spans 1000 / 5 = 200 ms.
            assertEquals(200L, it.getTimestamp(1))
        }
    }

    @Test
    fun `a gif falls back to the skia decoder`(@TempDir dir: File) {
        val bytes = encode(File(dir, "a.gif"), "gif", avcodec.AV_CODEC_ID_GIF, avutil.AV_PIX_FMT_RGB8)
        val reader = checkNotNull(VideoDecoderFactory.decode(bytes))
        reader.use {
            assertTrue(it is AnimatedImageDecoder)
            assertEquals(3, it.frameCount)
            val colors = (0 until 3).map { index -> centerColor(it, index) }
            // RGB8 quantises to a palette, so only the red byte of frame 0 and the blue byte of
            // frame 2 must exceed 0xC0; on failure the message lists all three colours in hex.
            assertTrue(colors[0] shr 16 > 0xC0 && colors[2] and 0xFF > 0xC0, colors.joinToString { c -> "%06X".format(c) })
            assertEquals(200L, it.getTimestamp(2))
        }
    }
}
