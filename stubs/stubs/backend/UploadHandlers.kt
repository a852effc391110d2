package stubs.backend

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.bytedeco.javacv.FFmpegFrameGrabber

/** Direct uploads kept in memory and served back by their key. */
internal class UploadHandlers {
    /** The multipart `file` for a `purpose` (optional `kind` and `waveform`); a picture with a crop is cut to that square. */
    fun upload(call: Call): Any {
        val file = call.uploadedFile("file") ?: throw ApiError(400, "validation_error", "file is required", mapOf("field" to "file"))
        val purpose = call.formParam("purpose") ?: throw ApiError(400, "validation_error", "purpose is required", mapOf("field" to "purpose"))
        val bytes = file.content().readBytes()
        val crop = listOf("cropX", "cropY", "cropSize").map { call.formParam(it)?.toFloatOrNull() }
        val cut = if (crop.all { it != null }) cropped(bytes, crop[0]!!, crop[1]!!, crop[2]!!) else null
        val key = "uploads/${call.me.id}/${Secrets.token(9)}"
        call.store.uploads[key] = if (cut != null) {
            Upload(call.me.id, purpose, "image/png", cut)
        } else {
            Upload(call.me.id, purpose, file.contentType() ?: "application/octet-stream", bytes)
        }
        val kind = call.formParam("kind").orEmpty()
        val waveform = call.formParam("waveform").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
        val (length, width, height) = if (kind in setOf("voice", "")) probe(cut ?: bytes) else Triple(0L, 0, 0)
        val durationMs = if (kind == "voice") length else 0L
        call.store.media[key] = MediaRecord(
            key, call.me.id, purpose, kind, file.filename(), file.contentType() ?: "application/octet-stream",
            file.size(), waveform, call.now, durationMs, width, height,
        )
        return mapOf("mediaId" to key, "objectKey" to key, "purpose" to purpose, "durationMs" to durationMs)
    }

    /** A recording's length in milliseconds and a picture's or video's width and height as FFmpeg reads them, zeros where it can't. */
    private fun probe(bytes: ByteArray): Triple<Long, Int, Int> = runCatching {
        FFmpegFrameGrabber(ByteArrayInputStream(bytes)).use { it.start(); Triple(it.lengthInTime / 1000, it.imageWidth, it.imageHeight) }
    }.getOrDefault(Triple(0L, 0, 0))

    fun media(call: Call): Any =
        call.store.uploads[call.query("key").orEmpty()] ?: throw ApiError(404, "not_found", "No such media")

    /** The square of side size × the shorter edge whose offset is x, y of the room left, as the client's crop dialog shows it. */
    private fun cropped(bytes: ByteArray, x: Float, y: Float, size: Float): ByteArray? {
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        val side = (size * minOf(image.width, image.height)).toInt().coerceIn(1, minOf(image.width, image.height))
        val square = image.getSubimage((x * (image.width - side)).toInt(), (y * (image.height - side)).toInt(), side, side)
        return ByteArrayOutputStream().also { ImageIO.write(square, "png", it) }.toByteArray()
    }
}
