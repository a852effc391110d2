/*
 * Checks files picked for avatar or cover uploads against role-based rules and turns each failure
 * into localized text. allowedExtensions and buildAcceptRules give the file dialog its filter,
 * adding GIF and MP4 only for roles in PRIVILEGED_ROLES. validate rejects a file by type, size
 * and, for MP4, length, measured with FFmpeg through videoLength unless the caller passes another
 * function. describeError maps the returned UploadError to text through the caller's pick
 * function.
 */
package com.belvalor.desktop.app.upload

import com.belvalor.desktop.core.NativeFileDialog
import com.belvalor.desktop.media.NativeSetup
import org.bytedeco.javacv.FFmpegFrameGrabber
import java.io.File

object MediaUploadValidator {
    enum class UploadError {
        NeedsBadge,
        WrongType,
        TooBig,
        TooLong
    }

    private val imageExtensions = listOf("png", "jpg", "jpeg", "webp")
    private val animatedExtensions = listOf("gif", "mp4")

    /**
     * Role names must match exactly, case included; any other role cannot upload GIF or MP4.
     */
    private val PRIVILEGED_ROLES = setOf(
        "admin",
        "moderator",
        "official",
        "official_youtube",
        "official_twitch",
        "official_tiktok"
    )

    fun isPrivileged(role: String): Boolean = PRIVILEGED_ROLES.contains(role)

    /**
     * Privileged roles get all six extensions; others get only the four in imageExtensions.
     */
    fun allowedExtensions(role: String): List<String> {
        return if (isPrivileged(role)) imageExtensions + animatedExtensions else imageExtensions
    }

    fun buildAcceptRules(role: String, name: String): List<NativeFileDialog.Filter> {
        return listOf(NativeFileDialog.Filter(name, allowedExtensions(role)))
    }

    fun validate(
        file: File,
        role: String,
        measureLength: (File) -> Long? = this::videoLength
    ): UploadError? {
        val ext = file.extension.lowercase()
        // Animated types are checked first, so a non-privileged user picking a GIF gets NeedsBadge
        // rather than WrongType; the extension is lowercased, so FILE.GIF matches too.
        if (animatedExtensions.contains(ext) && !isPrivileged(role)) {
            return UploadError.NeedsBadge
        }
        // Any other extension, including none at all, is rejected.
        if (!(imageExtensions + animatedExtensions).contains(ext)) {
            return UploadError.WrongType
        }
        // The limit is 5,242,880 bytes; a file of exactly that size passes.
        if (file.length() > 5 * 1024 * 1024L) {
            return UploadError.TooBig
        }
        if (ext == "mp4") {
            // An MP4 whose length cannot be measured counts as 0 and passes; 10,000 ms passes,
            // 10,001 ms is TooLong. GIFs are never length-checked.
            val millis = measureLength(file) ?: 0L
            if (millis > 10 * 1000L) {
                return UploadError.TooLong
            }
        }
        // Null means the file is accepted.
        return null
    }

    /**
     * pick receives the Russian, English and German texts in that order and returns one; isCover
     * selects cover or avatar wording.
     */
    fun describeError(error: UploadError, isCover: Boolean, pick: (ru: String, en: String, de: String) -> String): String {
        return when (error) {
            UploadError.NeedsBadge -> if (isCover) {
                pick(
                    "Двигающаяся обложка доступна аккаунтам с галочкой. Выберите PNG, JPG или WEBP.",
                    "A moving cover is for verified accounts. Pick a PNG, JPG or WEBP.",
                    "Ein bewegtes Titelbild gibt es für verifizierte Konten. Wähle PNG, JPG oder WEBP."
                )
            } else {
                pick(
                    "Двигающаяся аватарка доступна аккаунтам с галочкой. Выберите PNG, JPG или WEBP.",
                    "A moving avatar is for verified accounts. Pick a PNG, JPG or WEBP.",
                    "Ein bewegter Avatar gibt es für verifizierte Konten. Wähle PNG, JPG oder WEBP."
                )
            }
            UploadError.WrongType -> if (isCover) {
                pick(
                    "Обложка может быть PNG, JPG, WEBP, GIF или MP4.",
                    "A cover can be a PNG, JPG, WEBP, GIF or MP4.",
                    "Ein Titelbild kann PNG, JPG, WEBP, GIF oder MP4 sein."
                )
            } else {
                pick(
                    "Аватарка может быть PNG, JPG, WEBP, GIF или MP4.",
                    "An avatar can be a PNG, JPG, WEBP, GIF or MP4.",
                    "Ein Avatar kann PNG, JPG, WEBP, GIF oder MP4 sein."
                )
            }
            UploadError.TooBig -> if (isCover) {
                pick(
                    "Файл для обложки должен быть не больше 5 МБ.",
                    "A cover file must be 5 MB or smaller.",
                    "Eine Titelbild-Datei darf höchstens 5 MB groß sein."
                )
            } else {
                pick(
                    "Файл для аватарки должен быть не больше 5 МБ.",
                    "An avatar file must be 5 MB or smaller.",
                    "Eine Avatar-Datei darf höchstens 5 MB groß sein."
                )
            }
            UploadError.TooLong -> if (isCover) {
                pick(
                    "Видео для обложки должно быть не длиннее 10 секунд.",
                    "A video cover must be 10 seconds or shorter.",
                    "Ein Video-Titelbild darf höchstens 10 Sekunden lang sein."
                )
            } else {
                pick(
                    "Видео для аватарки должно быть не длиннее 10 секунд.",
                    "A video avatar must be 10 seconds or shorter.",
                    "Ein Video-Avatar darf höchstens 10 Sekunden lang sein."
                )
            }
        }
    }

    /**
     * Returns the duration in milliseconds, or null when opening the file throws or the reported
     * length is not positive.
     */
    private fun videoLength(file: File): Long? {
        return runCatching {
            NativeSetup.configure()
            val grabber = FFmpegFrameGrabber(file)
            try {
                grabber.startUnsafe()
                // lengthInTime is in microseconds, so 12,500,000 becomes 12,500 ms.
                grabber.lengthInTime.takeIf { it > 0 }?.let { it / 1000 }
            } finally {
                // Each cleanup call is wrapped on its own, so a failing stop still lets release
                // run and neither replaces the result.
                runCatching { grabber.stop() }
                runCatching { grabber.release() }
            }
        }.getOrNull()
    }
}
