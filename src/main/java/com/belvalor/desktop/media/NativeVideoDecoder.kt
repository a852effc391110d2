/*
 * Parses APNG bytes and plays them back as composited Skia images. ApngParser.decode walks the PNG
 * chunks and collects each fcTL with its IDAT or fdAT data. It rebuilds every frame as a
 * standalone PNG whose IHDR carries the frame size, plus the shared palette and color chunks, one
 * IDAT and an IEND. It rejects files whose frame rectangles leave the canvas. getFrame draws
 * frames forward onto one persistent surface from the last drawn index, so sequential access draws
 * one frame per call, while any earlier or repeated index clears and redraws from frame 0.
 */
package com.belvalor.desktop.media

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// Minimal APNG renderer that composites frames onto a Skia surface, honoring each frame's
// dispose and blend operations.
internal class NativeVideoDecoder private constructor(
    private val width: Int,
    private val height: Int,
    private val frames: List<ApngFrame>
) : VideoFrameReader {
    /**
     * Holds the composited result of frames 0..currentIndex; close() releases it.
     */
    private val surface = Surface.makeRasterN32Premul(width, height)
    private val canvas = surface.canvas
    /**
     * -1 means nothing has been drawn since the last clear.
     */
    private var currentIndex = -1
    /**
     * State before the last drawn frame, kept only when that frame's dispose op asks for
     * restoration.
     */
    private var previousImage: Image? = null

    override val frameCount: Int = frames.size

    /**
     * E.g. with frame 3 drawn, index 5 draws 4 and 5; index 2 clears and draws 0, 1 and 2.
     */
    override fun getFrame(index: Int): Image {
        if (index <= currentIndex) {
            canvas.clear(0)
            currentIndex = -1
        }
        for (frameIndex in (currentIndex + 1)..index) drawFrame(frameIndex)
        currentIndex = index
        return surface.makeImageSnapshot()
    }

    /**
     * Passes the frame's own delay, not a running time, to frameDelayFor.
     */
    override fun getTimestamp(index: Int): Long = VideoDecoderFactory.frameDelayFor(frames[index].delayMillis)

    /**
     * Applies the preceding frame's dispose op to that frame's rectangle, then draws this frame;
     * op 0 leaves the canvas as it is.
     */
    private fun drawFrame(index: Int) {
        if (index > 0) {
            val previous = frames[index - 1]
            val rect = Rect.makeXYWH(previous.x.toFloat(), previous.y.toFloat(), previous.width.toFloat(), previous.height.toFloat())
            when (previous.disposeOp) {
                APNG_DISPOSE_OP_BACKGROUND -> Paint().use {
                    it.blendMode = BlendMode.CLEAR
                    canvas.drawRect(rect, it)
                }
                APNG_DISPOSE_OP_PREVIOUS -> previousImage?.let { previousImage ->
                    Paint().use {
                        it.blendMode = BlendMode.SRC
                        canvas.drawImageRect(previousImage, rect, rect, it)
                    }
                }
            }
        }

        val current = frames[index]
        previousImage?.close()
        // The snapshot is taken before drawing, so it captures what the next frame must restore.
        previousImage = if (current.disposeOp == APNG_DISPOSE_OP_PREVIOUS) surface.makeImageSnapshot() else null
        Image.makeFromEncoded(current.png).use { image ->
            Paint().use { paint ->
                paint.blendMode = if (current.blendOp == APNG_BLEND_OP_SOURCE) BlendMode.SRC else BlendMode.SRC_OVER
                canvas.drawImageRect(
                    image,
                    Rect.makeWH(current.width.toFloat(), current.height.toFloat()),
                    Rect.makeXYWH(current.x.toFloat(), current.y.toFloat(), current.width.toFloat(), current.height.toFloat()),
                    paint
                )
            }
        }
    }

    override fun close() {
        previousImage?.close()
        surface.close()
    }

    /**
     * One frame's placement on the canvas, delay in milliseconds, dispose and blend ops, and its
     * rebuilt standalone PNG.
     */
    private class ApngFrame(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val delayMillis: Int,
        val disposeOp: Int,
        val blendOp: Int,
        val png: ByteArray
    )

    internal companion object ApngParser {
        /**
         * Returns null for non-PNG input, malformed chunks, a missing IHDR, no acTL, no frames, a
         * non-positive canvas size or any frame outside the canvas.
         */
        fun decode(bytes: ByteArray): NativeVideoDecoder? {
            if (bytes.size < SIGNATURE_SIZE || !pngSignature.indices.all { bytes[it] == pngSignature[it] }) return null
            val input = ByteBuffer.wrap(bytes)
            input.position(SIGNATURE_SIZE)
            var ihdr: ByteArray? = null
            var pendingControl: ByteBuffer? = null
            var pendingData = ByteArrayOutputStream()
            // Palette and color chunks seen before the first fcTL, copied into every frame's PNG.
            val sharedChunks = ByteArrayOutputStream()
            val frames = mutableListOf<ApngFrame>()
            var isAnimated = false

            // Reads the fcTL fields at fixed big-endian offsets; a pending frame is dropped if no
            // IHDR has arrived yet.
            fun emitPendingFrame() {
                val control = pendingControl ?: return
                val header = ihdr ?: return
                val frameWidth = control.getInt(4)
                val frameHeight = control.getInt(8)
                val delayDenominator = control.getShort(22).toInt() and 0xFFFF
                val delayNumerator = control.getShort(20).toInt() and 0xFFFF
                val denominator = if (delayDenominator == 0) 100 else delayDenominator
                // A zero denominator counts as 100, so 1/10 gives 100 ms and 5/0 gives 50 ms.
                val delayMillis = delayNumerator * 1000 / denominator
                frames += ApngFrame(
                    x = control.getInt(12),
                    y = control.getInt(16),
                    width = frameWidth,
                    height = frameHeight,
                    delayMillis = delayMillis,
                    disposeOp = control.get(24).toInt(),
                    blendOp = control.get(25).toInt(),
                    png = buildPng(header, frameWidth, frameHeight, sharedChunks.toByteArray(), pendingData.toByteArray())
                )
                pendingControl = null
                // A fresh buffer, so the next frame's data does not mix with data already copied
                // into this PNG.
                pendingData = ByteArrayOutputStream()
            }

            // 12 bytes is the smallest chunk: length, type and CRC with no data.
            while (input.remaining() >= 12) {
                val length = input.int
                val type = ByteArray(4).also { input.get(it) }.toString(Charsets.US_ASCII)
                // Requires the data and the 4-byte CRC to fit in what remains; lengths too large
                // for an Int read as negative and are rejected here.
                if (length < 0 || length > input.remaining() - 4) return null
                val data = ByteArray(length).also { input.get(it) }
                input.int // CRC, not checked.
                when (type) {
                    // Only the presence of acTL is used; its contents are ignored.
                    PNG_CHUNK_ACTL -> isAnimated = true
                    PNG_CHUNK_FCTL -> {
                        if (data.size < FCTL_SIZE) return null
                        // A new fcTL completes the frame collected so far.
                        emitPendingFrame()
                        pendingControl = ByteBuffer.wrap(data)
                    }
                    PNG_CHUNK_FDAT -> {
                        if (data.size < FDAT_SEQUENCE_SIZE) return null
                        // Drops the leading sequence number so the rest is plain image data, the
                        // same as IDAT.
                        pendingData.write(data, FDAT_SEQUENCE_SIZE, data.size - FDAT_SEQUENCE_SIZE)
                    }
                    // IDAT counts as a frame only after an fcTL; a default image without one is
                    // not played.
                    PNG_CHUNK_IDAT -> if (pendingControl != null) pendingData.write(data)
                    PNG_CHUNK_IHDR -> {
                        if (data.size < IHDR_SIZE) return null
                        ihdr = data
                    }
                    // IEND completes the last frame.
                    PNG_CHUNK_IEND -> emitPendingFrame()
                    PNG_CHUNK_CHRM, PNG_CHUNK_GAMA, PNG_CHUNK_ICCP, PNG_CHUNK_PLTE, PNG_CHUNK_SRGB, PNG_CHUNK_TRNS -> {
                        // Only chunks before the first frame are shared; later ones and all other
                        // chunk types are dropped.
                        if (frames.isEmpty() && pendingControl == null) writeChunk(sharedChunks, type, data)
                    }
                }
            }

            val header = ihdr ?: return null
            if (!isAnimated || frames.isEmpty()) return null
            val canvasWidth = ByteBuffer.wrap(header).getInt(0)
            val canvasHeight = ByteBuffer.wrap(header).getInt(4)
            if (canvasWidth <= 0 || canvasHeight <= 0) return null
            val framesFit = frames.all {
                // Adds in Long so that a large x plus width cannot overflow Int and pass the
                // check.
                it.width > 0 && it.height > 0 && it.x >= 0 && it.y >= 0 &&
                    it.x.toLong() + it.width <= canvasWidth && it.y.toLong() + it.height <= canvasHeight
            }
            if (!framesFit) return null
            return NativeVideoDecoder(canvasWidth, canvasHeight, frames)
        }

        private fun buildPng(ihdr: ByteArray, width: Int, height: Int, shared: ByteArray, data: ByteArray): ByteArray =
            ByteArrayOutputStream(shared.size + data.size + 64).let { output ->
                output.write(pngSignature)
                // Copies the header so the shared IHDR keeps the canvas size for later frames;
                // only width and height change, and the other header fields carry over.
                val header = ihdr.copyOf()
                ByteBuffer.wrap(header).putInt(0, width).putInt(4, height)
                writeChunk(output, PNG_CHUNK_IHDR, header)
                output.write(shared)
                // All of a frame's data goes into a single IDAT chunk.
                writeChunk(output, PNG_CHUNK_IDAT, data)
                writeChunk(output, PNG_CHUNK_IEND, ByteArray(0))
                output.toByteArray()
            }

        /**
         * Writes length, type, data and a CRC32 over type plus data, each integer big-endian.
         */
        private fun writeChunk(output: ByteArrayOutputStream, type: String, data: ByteArray) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            val crcInput = CRC32().apply {
                update(typeBytes)
                update(data)
            }.value.toInt()
            output.write(ByteBuffer.allocate(4).putInt(data.size).array())
            output.write(typeBytes)
            output.write(data)
            output.write(ByteBuffer.allocate(4).putInt(crcInput).array())
        }

        private val pngSignature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        private const val SIGNATURE_SIZE = 8
        private const val IHDR_SIZE = 13
        private const val FCTL_SIZE = 26
        private const val FDAT_SEQUENCE_SIZE = 4
        /**
         * APNG dispose values; 0 (none) needs no handling.
         */
        private const val APNG_DISPOSE_OP_BACKGROUND = 1
        private const val APNG_DISPOSE_OP_PREVIOUS = 2
        /**
         * APNG blend value for replacing pixels; the other value, 1, composites over them.
         */
        private const val APNG_BLEND_OP_SOURCE = 0
        private const val PNG_CHUNK_IHDR = "IHDR"
        private const val PNG_CHUNK_PLTE = "PLTE"
        private const val PNG_CHUNK_TRNS = "tRNS"
        private const val PNG_CHUNK_GAMA = "gAMA"
        private const val PNG_CHUNK_CHRM = "cHRM"
        private const val PNG_CHUNK_SRGB = "sRGB"
        private const val PNG_CHUNK_ICCP = "iCCP"
        private const val PNG_CHUNK_IEND = "IEND"
        private const val PNG_CHUNK_IDAT = "IDAT"
        private const val PNG_CHUNK_ACTL = "acTL"
        private const val PNG_CHUNK_FCTL = "fcTL"
        private const val PNG_CHUNK_FDAT = "fdAT"
    }
}
