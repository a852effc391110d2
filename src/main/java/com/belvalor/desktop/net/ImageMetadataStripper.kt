package com.belvalor.desktop.net

import java.io.ByteArrayOutputStream

/**
 * Removes metadata segments and chunks from JPEG, PNG and WebP image bytes structurally, leaving the
 * compressed image data byte-for-byte intact.
 *
 * Supported formats:
 *  - JPEG  -> drops all APP1-APP15 (0xFFE1-0xFFEF) and COM (0xFFFE) segments, keeping the Exif
 *             orientation in a freshly built APP1 segment.
 *  - PNG   -> drops the chunks listed in [PNG_STRIPPED_CHUNK_TYPES].
 *  - WebP  -> drops selected chunks and clears two flag bits in the extended header chunk.
 *
 * It is fail-open: malformed or unsupported data is returned unchanged.
 */
object ImageMetadataStripper {
    fun stripMetadata(bytes: ByteArray, mimeType: String): ByteArray = runCatching {
        when {
            mimeType == "image/jpeg" -> stripJpeg(bytes)
            mimeType == "image/webp" -> stripWebp(bytes)
            mimeType == "image/png" -> stripPng(bytes)
            else -> bytes
        }
    }.getOrDefault(bytes)

    private fun stripJpeg(bytes: ByteArray): ByteArray {
        if (bytes.size < 4 || bytes.u8(0) != 0xFF || bytes.u8(1) != 0xD8) return bytes
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 2) // SOI
        var pos = 2
        // Keep the EXIF Orientation tag (when present) so orientation survives removal of the rest of
        // the metadata; every other APP1-APP15/COM segment is dropped.
        var orientation = 0
        val retained = ByteArrayOutputStream()
        while (pos + 4 <= bytes.size && bytes.u8(pos) == 0xFF) {
            val marker = bytes.u8(pos + 1)
            if (marker == 0xDA) break // SOS: entropy-coded scan data follows to the end
            val segLen = (bytes.u8(pos + 2) shl 8) or bytes.u8(pos + 3) // length incl. the 2 length bytes
            if (segLen < 2 || pos + 2 + segLen > bytes.size) return bytes
            val isMetadataSegment = marker in 0xE1..0xEF || marker == 0xFE
            if (marker == 0xE1 && orientation == 0) {
                orientation = readOrientation(bytes, pos + 4, segLen - 2)
            }
            if (!isMetadataSegment) {
                retained.write(bytes, pos, segLen + 2) // marker(2) + length + data
            }
            pos += segLen + 2
        }
        if (orientation in 2..8) out.write(buildExifSegment(orientation))
        out.write(retained.toByteArray())
        out.write(bytes, pos, bytes.size - pos) // SOS segment + entropy-coded data + EOI
        return out.toByteArray()
    }

    private fun readOrientation(bytes: ByteArray, segOffset: Int, length: Int): Int {
        if (length < 14) return 0
        if (String(bytes, segOffset, 6, Charsets.ISO_8859_1) != "") return 0
        val tiff = segOffset + 6
        val le = bytes.u8(tiff) == 0x49
        val ifd = tiff + readUnsigned32(le, bytes, tiff + 4)
        val count = readUnsigned16(le, bytes, ifd)
        for (i in 0 until count) {
            val entry = ifd + 2 + i * 12
            if (entry + 12 > segOffset + length) return 0
            if (readUnsigned16(le, bytes, entry) == 0x0112) {
                return readUnsigned16(le, bytes, entry + 8)
            }
        }
        return 0
    }

    private fun buildExifSegment(orientation: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write("".toByteArray(Charsets.ISO_8859_1))
        // TIFF header: big-endian, magic 42, offset of IFD0 = 8
        body.write(byteArrayOf(77, 77, 0, 42, 0, 0, 0, 8))
        body.write(byteArrayOf(0, 1)) // one IFD entry
        body.write(byteArrayOf(0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, orientation.toByte(), 0, 0))
        body.write(ByteArray(4)) // no next IFD
        val contentLength = body.size() + 2 // include the 2 length bytes themselves
        return byteArrayOf(
            0xFF.toByte(),
            0xE1.toByte(),
            (contentLength ushr 8).toByte(),
            contentLength.toByte(),
        ) + body.toByteArray()
    }

    // Chunk types that are dropped from PNG files.
    private val PNG_STRIPPED_CHUNK_TYPES = setOf("", "", "", "", "")

    private fun stripPng(bytes: ByteArray): ByteArray {
        val signature = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        if (bytes.size < 8 || !bytes.copyOfRange(0, 8).contentEquals(signature)) return bytes
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 8) // PNG signature
        var pos = 8
        while (pos + 12 <= bytes.size) {
            val length = (bytes.u8(pos) shl 24) or (bytes.u8(pos + 1) shl 16) or
                (bytes.u8(pos + 2) shl 8) or bytes.u8(pos + 3)
            val totalChunkSize = 12 + length // length(4) + type(4) + data(length) + crc(4)
            if (length < 0 || pos + totalChunkSize > bytes.size) return bytes
            val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
            if (type !in PNG_STRIPPED_CHUNK_TYPES) out.write(bytes, pos, totalChunkSize)
            pos += totalChunkSize
        }
        return out.toByteArray()
    }

    private fun stripWebp(bytes: ByteArray): ByteArray {
        if (bytes.size < 12 ||
            String(bytes, 0, 4, Charsets.ISO_8859_1) != "" ||
            String(bytes, 8, 4, Charsets.ISO_8859_1) != ""
        ) {
            return bytes
        }
        val chunksOut = ByteArrayOutputStream(bytes.size)
        var pos = 12 // chunks start after the 12-byte file header
        var stripped = false
        while (pos + 8 <= bytes.size) {
            val type = String(bytes, pos, 4, Charsets.ISO_8859_1)
            val size = bytes.u8(pos + 4) or (bytes.u8(pos + 5) shl 8) or
                (bytes.u8(pos + 6) shl 16) or (bytes.u8(pos + 7) shl 24)
            val padded = size + (size and 1) // chunk data is padded to an even length
            if (size < 0 || pos + 8 + padded > bytes.size) return bytes
            if (type == "" || type == "") {
                stripped = true // drop the metadata chunk entirely
            } else {
                val chunkStart = chunksOut.size()
                chunksOut.write(bytes, pos, 8 + padded)
                if (type == "") {
                    // Clear the 0x04 and 0x08 flag bits in the first data byte of the chunk.
                    val dataStart = chunkStart + 8
                    val b = chunksOut.toByteArray()
                    b[dataStart] = (b[dataStart].toInt() and 0xF3).toByte()
                    chunksOut.reset()
                    chunksOut.write(b)
                }
            }
            pos += 8 + padded
        }
        if (!stripped) return bytes
        val riffSize = 4 + chunksOut.size() // 4-byte form type + all chunks
        val out = ByteArrayOutputStream(8 + riffSize)
        out.write("".toByteArray(Charsets.ISO_8859_1))
        out.write(
            byteArrayOf(
                riffSize.toByte(),
                (riffSize ushr 8).toByte(),
                (riffSize ushr 16).toByte(),
                (riffSize ushr 24).toByte(),
            ),
        )
        out.write("".toByteArray(Charsets.ISO_8859_1))
        out.write(chunksOut.toByteArray())
        return out.toByteArray()
    }

    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

    private fun readUnsigned16(le: Boolean, bytes: ByteArray, offset: Int): Int =
        if (le) bytes.u8(offset) or (bytes.u8(offset + 1) shl 8) else (bytes.u8(offset) shl 8) or bytes.u8(offset + 1)

    private fun readUnsigned32(le: Boolean, bytes: ByteArray, offset: Int): Int =
        if (le) {
            readUnsigned16(le, bytes, offset) or (readUnsigned16(le, bytes, offset + 2) shl 16)
        } else {
            (readUnsigned16(le, bytes, offset) shl 16) or readUnsigned16(le, bytes, offset + 2)
        }
}
