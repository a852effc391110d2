/*
 * Uploads images, chat attachments and voice notes through PickleApi's multipart endpoints on the
 * IO dispatcher, and returns the media id from each response's requireData(). Each upload first
 * checks the file locally, by extension and byte cap or by emptiness. It then reads the whole file
 * into memory as a form part named "file", with the other fields sent as text/plain parts. The
 * MimeTypes companion supplies the allowed extensions and the extension-to-MIME mapping used by
 * the image and chat paths.
 */
package com.belvalor.desktop.net

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.AvatarCrop
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Multipart uploader for the [PickleApi] direct upload endpoints. */
class FileUploader(private val api: PickleApi) {

    /** Uploads a media file, sending [crop] as form fields when it was changed. Returns the media id. */
    suspend fun uploadImage(
        file: File,
        purpose: String,
        crop: AvatarCrop? = null,
        onProgress: ((Float) -> Unit)? = null,
    ): String = withContext(Dispatchers.IO) {
        // The MIME lookup doubles as the type check: an extension outside the media map yields
        // null, so the upload fails before the size is read.
        val mime = MimeTypes.lookupMimeType(file.name)
            ?: throw IOException("Unsupported file type: ${file.name}")
        // The cap is 20 * 1024 * 1024 = 20,971,520 bytes, and a file of exactly that size still
        // passes.
        if (file.length() > 20L * 1024 * 1024) throw IOException("Media file exceeds the 20 MB limit")
        val cleaned = ImageMetadataStripper.stripMetadata(file.readBytes(), mime)
        val image = if (onProgress == null) {
            cleaned.toRequestBody(mime.toMediaType())
        } else {
            com.belvalor.desktop.net.ProgressRequestBody(cleaned, mime.toMediaType(), onProgress)
        }
        val part = MultipartBody.Part.createFormData("file", file.name, image)
        val text = "text/plain".toMediaType()
        // An untouched crop counts as no crop, so all three crop fields are passed as null, just
        // as when crop itself is null.
        val activeCrop = crop?.takeUnless { it.isUntouched }
        val response = api.directUpload(
            purpose.toRequestBody(text),
            part,
            activeCrop?.x?.toString()?.toRequestBody(text),
            activeCrop?.y?.toString()?.toRequestBody(text),
            activeCrop?.size?.toString()?.toRequestBody(text),
        )
        response.requireData().mediaId
    }

    /** Uploads a chat file attachment. Returns the media id. */
    suspend fun uploadChatFile(file: File): String = withContext(Dispatchers.IO) {
        val name = file.name
        // Only the text after the last dot is compared, lowercased: "Clip.MP4" passes as "mp4",
        // while a name with no dot gives an empty extension and is rejected.
        if (!MimeTypes.getChatFileExtensions().contains(name.substringAfterLast('.', "").lowercase())) {
            throw IOException("Unsupported file type: $name")
        }
        // The cap is 5 * 1024 * 1024 = 5,242,880 bytes.
        if (file.length() > 5L * 1024 * 1024) throw IOException("Files are limited to 5 MB")
        val type = MimeTypes.resolveMimeType(name).toMediaType()
        val text = "text/plain".toMediaType()
        val part = MultipartBody.Part.createFormData(
            "file", name, file.readBytes().toRequestBody(type),
        )
        api.directFileUpload("chat".toRequestBody(text), "file".toRequestBody(text), part).requireData().mediaId
    }

    /** Uploads an M4A voice note with waveform bins and returns the media id. */
    suspend fun uploadVoice(file: File, waveformBins: List<Int>): String = withContext(Dispatchers.IO) {
        // No size cap applies here; only a missing or zero-length recording is refused.
        if (!file.exists() || file.length() == 0L) throw IOException("Recording is empty")
        val text = "text/plain".toMediaType()
        // The part is always named voice.m4a and typed audio/mp4, whatever the file's own name is.
        val part = MultipartBody.Part.createFormData(
            "file",
            "voice.m4a",
            file.readBytes().toRequestBody("audio/mp4".toMediaType()),
        )
        // Waveform bins go as one comma-joined text field, e.g. [3, 7, 2] becomes "3,7,2".
        api.directVoiceUpload(
            "chat".toRequestBody(text),
            "voice".toRequestBody(text),
            waveformBins.joinToString(",").toRequestBody(text),
            part,
        ).requireData().mediaId
    }

    companion object MimeTypes {
        private val MEDIA_EXTENSIONS = listOf(
            "jpg",
            "jpeg",
            "png",
            "gif",
            "webp",
            "mp4",
            "mov",
            "webm",
        )

        private val CHAT_FILE_EXTENSIONS = listOf(
            "png",
            "jpg",
            "jpeg",
            "gif",
            "webp",
            "mp3",
            "wav",
            "ogg",
            "mp4",
        )

        fun getMediaExtensions(): List<String> = MEDIA_EXTENSIONS

        fun getChatFileExtensions(): List<String> = CHAT_FILE_EXTENSIONS

        /**
         * Audio types that the media map lacks are resolved first; any other extension, such as
         * mp4, falls through to lookupMimeType and gives video/mp4.
         */
        private fun resolveMimeType(name: String): String {
            when (name.substringAfterLast('.', "").lowercase()) {
                "mp3" -> return "audio/mpeg"
                "ogg" -> return "audio/ogg"
                "wav" -> return "audio/wav"
            }
            // Other extensions fall back to the media lookup.
            return lookupMimeType(name) ?: "application/octet-stream"
        }

        /**
         * Only the last dot segment counts, so "scan.final.JPEG" maps to image/jpeg, while an
         * unknown or missing extension returns null.
         */
        fun lookupMimeType(name: String): String? = when (name.substringAfterLast('.', "").lowercase()) {
            "gif" -> "image/gif"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "png" -> "image/png"
            "webm" -> "video/webm"
            "webp" -> "image/webp"
            else -> null
        }
    }
}
