package stubs.backend

/** An uploaded file, listed under its media id (its bytes are not kept). */
internal class MediaRecord(val id: String, val ownerId: String, val purpose: String, val fileName: String, val size: Long)

/** Direct uploads: a multipart `file` with its `purpose`. */
internal class UploadHandlers {
    fun direct(call: Call): Any {
        val file = call.uploadedFile("file") ?: throw ApiError(400, "validation_error", "file is required")
        val purpose = call.formParam("purpose") ?: throw ApiError(400, "validation_error", "purpose is required")
        val id = "m${call.store.nextId()}"
        call.store.media[id] = MediaRecord(id, call.me.id, purpose, file.filename(), file.size())
        return linkedMapOf("mediaId" to id, "objectKey" to "uploads/$id", "purpose" to purpose, "durationMs" to 0)
    }
}
