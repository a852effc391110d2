package com.belvalor.desktop.media

/**
 * The entry point for turning a video's raw bytes into a [VideoFrameReader].
 *
 * It prefers the native decoder ([NativeVideoDecoder]) and falls back to the
 * [AnimatedImageDecoder] when the native one fails or yields nothing.
 */
object VideoDecoderFactory {
    /**
     * A [VideoFrameReader] for the video [bytes], or `null` if neither
     * decoder can read it.
     */
    fun decode(bytes: ByteArray): VideoFrameReader? =
        runCatching { NativeVideoDecoder.decode(bytes) }.getOrNull()
            ?: runCatching { AnimatedImageDecoder(bytes) }.getOrNull()

    /** Values under 20 become 100; any other value is returned unchanged. */
    fun frameDelayFor(index: Int): Long = if (index < 20) 100 else index.toLong()
}
