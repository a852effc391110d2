/*
 * Records from the microphone. [start] opens the capture line and deletes voice files older than a
 * day. It then starts a daemon thread that reads chunks, writes them through AudioRecorder and
 * logs one peak level per chunk. Both threads share the isRecording flag. finish and cancel clear
 * it and wait up to five seconds for the thread before handling the file. finish returns a
 * VoiceRecording, returns null for short or empty takes, or rethrows an error the thread caught.
 */
package com.belvalor.desktop.media

import com.belvalor.desktop.core.AppDataPaths
import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineUnavailableException

/**
 * Microphone recorder that writes .m4a files through [AudioRecorder].
 * Captures mono 44.1 kHz 16-bit PCM on a background thread while collecting a live peak waveform.
 */
class VoiceRecorder {
    @Volatile var isRecording: Boolean = false; private set
    @Volatile var level: Float = 0f; private set
    /**
     * Mono audio has one sample per frame, so 88,200 samples at 44,100 per second give 2000 ms.
     */
    val durationMs: Int get() = ((sampleCount * 1000) / 44_100L).toInt()

    private var recordingThread: Thread? = null
    private var outputFile: File? = null
    private val levels = ArrayList<Float>(6000)
    @Volatile private var sampleCount = 0L
    @Volatile private var error: Throwable? = null

    @Throws(LineUnavailableException::class)
    fun start(onFinished: () -> Unit) {
        check(!isRecording) { "already recording" }
        val format = AudioFormat(44_100f, 16, 1, true, false)
        val line = AudioSystem.getTargetDataLine(format)
        line.open(format, 8192)

        val dir = AppDataPaths.dataDir.resolve("voice").toFile().apply { mkdirs() }
        // The limit is 86,400,000 ms, which is 24 hours, measured against each file's
        // last-modified time.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        // Per-recording state is cleared before the thread starts, so none carries over from an
        // earlier take.
        outputFile = file; levels.clear(); sampleCount = 0; error = null
        isRecording = true

        recordingThread = kotlin.concurrent.thread(isDaemon = true, name = "pickle-voice-recorder") {
            val buffer = ByteArray(4096)
            val shorts = ShortArray(buffer.size / 2)
            try {
                AudioRecorder(file).use { writer ->
                    line.start()
                    while (isRecording) {
                        val bytes = line.read(buffer, 0, buffer.size)
                        if (bytes <= 0) continue
                        // Each 16-bit mono sample takes two bytes, so a full 4096-byte read yields
                        // 2048 samples.
                        val sampleCountChunk = bytes / 2
                        java.nio.ByteBuffer.wrap(buffer, 0, bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts, 0, sampleCountChunk)
                        writer.writeSamples(shorts, sampleCountChunk)
                        sampleCount += sampleCountChunk
                        var peak = 0
                        for (i in 0 until sampleCountChunk) peak = maxOf(peak, kotlin.math.abs(shorts[i].toInt()))
                        // The square root lifts quiet levels: a peak at a quarter of full scale
                        // becomes 0.5.
                        val value = kotlin.math.sqrt((peak / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f))
                        level = value
                        synchronized(levels) { levels.add(value) }
                        // Recording stops on its own at 300,000 ms, and onFinished runs on this
                        // recorder thread.
                        if (durationMs >= 5 * 60 * 1_000) { isRecording = false; onFinished() }
                    }
                }
            } catch (t: Throwable) {
                // The error is kept so that finish can delete the file and rethrow it.
                error = t; isRecording = false
            }
            runCatching { line.stop() }
            runCatching { line.close() }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun finish(): VoiceRecording? {
        isRecording = false
        // The wait is capped at five seconds, so the thread may still be running afterward.
        recordingThread?.join(5000)
        recordingThread = null
        val file = outputFile ?: return null
        outputFile = null
        val duration = durationMs
        val failure = error
        if (failure != null) {
            file.delete(); throw java.io.IOException("Recording failed", failure)
        }
        // Takes shorter than 700 ms, or files that are missing or empty, are deleted and yield
        // null.
        if (duration < 700 || !file.exists() || file.length() == 0L) { file.delete(); return null }
        // Copied under the lock because the recorder thread may still be adding levels.
        val snapshot = synchronized(levels) { levels.toList() }
        return VoiceRecording(file = file, durationMs = duration, waveform = WaveformBars.toBarHeights(snapshot))
    }

    fun cancel() {
        isRecording = false
        recordingThread?.join(5000)
        recordingThread = null
        outputFile?.delete()
        outputFile = null
    }
}
