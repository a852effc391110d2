/*
 * Streams a byte array as an OkHttp request body in 32 KiB chunks, flushing after each chunk and
 * reporting the fraction written so far.
 */
package com.belvalor.desktop.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A [RequestBody] that writes a [bytes] buffer in chunks while reporting fractional
 * progress via [progress] (0..1).
 */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val mediaType: MediaType,
    private val progress: (Float) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val chunkSize = 32 * 1024
        var offset = 0
        // An empty array reports only 0 because the loop never runs, so it never divides by zero.
        progress(0f)
        while (offset < bytes.size) {
            // For example, 70000 bytes are written as 32768, 32768 and 4464.
            val toWrite = minOf(chunkSize, bytes.size - offset)
            sink.write(bytes, offset, toWrite)
            offset += toWrite
            sink.flush()
            progress(offset.toFloat() / bytes.size.toFloat())
        }
    }
}
