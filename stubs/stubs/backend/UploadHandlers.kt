package stubs.backend

/** An uploaded file, kept in memory under its media id. */
internal class MediaRecord(val id: String, val ownerId: String, val purpose: String, val objectKey: String, val bytes: ByteArray)

/** Direct uploads: a multipart `file` with its `purpose`. */
internal class UploadHandlers {
    fun direct(call: Call): Any {
        val file = call.file("file") ?: throw ApiError(400, "validation_error", "file is required")
        val purpose = call.form("purpose") ?: throw ApiError(400, "validation_error", "purpose is required")
        val id = "m${call.store.nextId()}"
        val record = MediaRecord(id, call.me.id, purpose, "uploads/$purpose/$id.${file.extension().removePrefix(".")}", file.content().readBytes())
        call.store.media[id] = record
        return linkedMapOf("mediaId" to record.id, "objectKey" to record.objectKey, "purpose" to record.purpose, "durationMs" to 0)
    }
}
