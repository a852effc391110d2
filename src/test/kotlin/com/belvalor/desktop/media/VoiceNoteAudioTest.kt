/*
 * Three checks on audio helpers. The first records 1.5 s of a 440 Hz tone through AudioRecorder
 * into an m4a, then decodes it with FFmpegFrameGrabber in short sample mode. It checks the sample
 * rate, channel count, length and loudness. The second checks WaveformBars' bar scaling and
 * duration text. The third checks that AudioConfig.mixInto clamps sums and reports a level, and
 * that AudioMixer keeps only its newest queued chunks.
 */
package com.belvalor.desktop.media

import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.sin

class VoiceNoteAudioTest {

    @Test
    fun `a recorded voice note decodes back at its length`(@TempDir dir: File) {
        val file = File(dir, "note.m4a")
        val chunk = ShortArray(2048)
        AudioRecorder(file).use { recorder ->
            var written = 0
            // 1.5 s of a 440 Hz tone in the recorder's chunk size.
            while (written < 66_150) {
                // The phase uses the absolute sample index, so chunks join without a jump.
                for (i in chunk.indices) chunk[i] = (8000 * sin(2 * PI * 440 * (written + i) / 44_100)).toInt().toShort()
                // After 32 full chunks (65,536 samples) the last call passes only 66,150 - 65,536
                // = 614 samples.
                recorder.writeSamples(chunk, minOf(chunk.size, 66_150 - written))
                // Adding the full chunk size overshoots on the last pass, which ends the loop.
                written += chunk.size
            }
        }

        FFmpegFrameGrabber(file).use { grabber ->
            grabber.sampleMode = FrameGrabber.SampleMode.SHORT
            grabber.start()
            assertEquals(44_100, grabber.sampleRate)
            assertEquals(1, grabber.audioChannels)
            // lengthInTime is in microseconds, so dividing by 1000 gives ms; up to 100 ms either
            // way is allowed.
            assertEquals(1500.0, grabber.lengthInTime / 1000.0, 100.0)
            var sum = 0.0
            var count = 0
            while (true) {
                // Stops at the end of the stream or at a frame without a short audio buffer.
                val samples = grabber.grabSamples()?.samples?.firstOrNull() as? ShortBuffer ?: break
                while (samples.hasRemaining()) samples.get().toDouble().let { sum += it * it; count++ }
            }
            // The tone's RMS is 8000 / sqrt(2).
            val rms = kotlin.math.sqrt(sum / count)
            // 8000 / sqrt(2) is about 5,657; the range leaves room for codec loss.
            assertTrue(rms in 5000.0..6300.0, "rms $rms over $count samples")
        }
    }

    @Test
    fun `waveform bars scale to the loudest bar and stay flat for silence`() {
        // 48 silent levels followed by 48 at 0.5.
        val levels = List(48) { 0f } + List(48) { 0.5f }
        val bars = WaveformBars.toBarHeights(levels)
        assertEquals(48, bars.size)
        // 96 levels map onto 48 bars, two per bar, and the loud half reaches the top height of 31.
        assertEquals(List(24) { 0 } + List(24) { 31 }, bars)
        // A uniformly quiet input at 0.01 stays flat at 0 instead of being scaled up.
        assertEquals(List(48) { 0 }, WaveformBars.toBarHeights(List(100) { 0.01f }))
        // A single level spreads over all four bars.
        assertEquals(List(4) { 31 }, WaveformBars.toBarHeights(listOf(0.3f), barCount = 4))
        // 59,999 ms shows as 0:59, so seconds are truncated; negative input shows 0:00.
        assertEquals("0:59", WaveformBars.formatDuration(59_999))
        assertEquals("0:00", WaveformBars.formatDuration(-5))
    }

    @Test
    fun `mixing saturates instead of wrapping`() {
        val dest = shortArrayOf(30_000, -30_000, 100)
        // 30,000 + 10,000 and -30,000 - 10,000 clamp to the short range; the third sample stays at
        // 100 because only 2 samples are mixed, and the level is expected to be sqrt(10,000 /
        // 32,767), about 0.552.
        val level = AudioConfig.mixInto(dest, shortArrayOf(10_000, -10_000, 32_767), 2, 1f)
        assertEquals(listOf<Short>(32_767, -32_768, 100), dest.toList())
        assertEquals(kotlin.math.sqrt(10_000 / 32_767f), level, 1e-4f)

        val mixer = AudioMixer()
        // Eight two-sample chunks holding the values 0 to 7.
        repeat(8) { mixer.enqueue(ShortArray(2) { _ -> it.toShort() }) }
        val out = ShortArray(14)
        // Asks for 14 samples: the six kept chunks fill 12 and the last two stay 0.
        mixer.mixInto(out, out.size, 1f)
        // Only the six newest chunks stay queued.
        assertEquals(listOf<Short>(2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 0), out.toList())
    }
}
