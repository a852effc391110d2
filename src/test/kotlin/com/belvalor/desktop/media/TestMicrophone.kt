/*
 * Offers a fake capture device to Java Sound through the MixerProvider interface. While the
 * companion flag active is true, getMixerInfo lists one mixer, and that mixer hands out a
 * TargetDataLine. Reads from the line fill the buffer with 16-bit little-endian mono samples of a
 * sine tone at 44.1 kHz. Both the mixer and the line are dynamic proxies built by answering, which
 * routes calls by method name and gives neutral return values for anything unhandled. Tests switch
 * active to make the device appear or disappear.
 */
package com.belvalor.desktop.media

import java.lang.reflect.Proxy
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.sin

/** A microphone for tests, found by Java Sound while [active]: a 440 Hz tone, read at the pace a real line gives it. */
class TestMicrophone : MixerProvider() {
    /**
     * 44.1 kHz, 16-bit, mono, signed, little-endian; read below writes bytes in this layout.
     */
    private val format = AudioFormat(44_100f, 16, 1, true, false)
    private val lineInfo = DataLine.Info(TargetDataLine::class.java, format)
    private val info = object : Mixer.Info("Test microphone", "tests", "a 440 Hz tone", "1") {}

    /**
     * active is read on every call, so switching it changes what Java Sound lists.
     */
    override fun getMixerInfo(): Array<Mixer.Info> = if (active) arrayOf(info) else emptyArray()

    /**
     * Ignores which info is asked for and returns a new proxy mixer on every call.
     */
    override fun getMixer(info: Mixer.Info?): Mixer = answering(Mixer::class.java) { name, args ->
        when (name) {
            "getMixerInfo" -> this.info
            "getTargetLineInfo" -> arrayOf<Line.Info>(lineInfo)
            "isLineSupported" -> lineInfo.matches(args!![0] as Line.Info)
            "getLine" -> line()
            else -> null
        }
    }

    private fun line(): TargetDataLine {
        // The sample counter belongs to each line, so every read continues the sine where the last
        // one stopped.
        var samples = 0L
        return answering(TargetDataLine::class.java) { name, args ->
            when (name) {
                "read" -> {
                    val bytes = args!![0] as ByteArray
                    // Java Sound's read takes (buffer, offset, length in bytes); two bytes make
                    // one sample, so an odd length drops its last byte.
                    val count = (args[2] as Int) / 2
                    repeat(count) { i ->
                        val value = (sin(2 * Math.PI * 440 * (samples + i) / 44_100) * 12_000).toInt()
                        // Low byte first, then high byte, to match the little-endian format.
                        bytes[args[1] as Int + 2 * i] = value.toByte()
                        bytes[args[1] as Int + 2 * i + 1] = (value shr 8).toByte()
                    }
                    samples += count
                    // Sleeps for as long as the audio lasts, e.g. 4,410 samples take 100 ms, so
                    // reads are paced like a real line.
                    Thread.sleep(count * 1000L / 44_100)
                    // Returns the number of bytes written, count * 2.
                    count * 2
                }
                "getFormat" -> format
                "getLineInfo" -> lineInfo
                "isOpen", "isRunning", "isActive" -> true
                else -> null
            }
        }
    }

    /** An instance of [type] whose calls [answer] takes by name; what it leaves null gets the return type's zero or empty array. */
    private fun <T> answering(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> info.name
                else -> answer(method.name, args) ?: when {
                    // Methods with a primitive return type cannot return null, so boolean, int,
                    // long and float get zero values and arrays get an empty one.
                    method.returnType.isArray -> java.lang.reflect.Array.newInstance(method.returnType.componentType, 0)
                    method.returnType == java.lang.Boolean.TYPE -> false
                    method.returnType == Integer.TYPE -> 0
                    method.returnType == java.lang.Long.TYPE -> 0L
                    method.returnType == java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        })

    companion object {
        // Volatile so a change made on the test thread is seen by whatever thread Java Sound
        // enumerates on.
        @Volatile var active = false
    }
}
