package com.belvalor.desktop.app

import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * File names, default folder and PNG encoding for screenshots.
 */
object ScreenshotFiles {


    /**
     * Timestamp part of the file name: Pickle_yyyy-MM-dd_HH-mm-ss.png.
     */
    private val fileNameFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

    /**
     * `~/Pictures/Pickle`, the default save folder.
     */
    val picturesFolder: File
        get() = File(File(System.getProperty("user.home"), "Pictures"), "Pickle")


    /**
     * The first free file name in [folder] for the given time; on a clash
     * `-2`, `-3`, … is appended.
     *
     * @param folder the folder the file goes into.
     * @param time the capture time.
     */
    fun uniqueFileName(folder: File, time: LocalDateTime = LocalDateTime.now()): File {
        // Names have one-second resolution, so captures within the same second clash.
        val base = "Pickle_" + fileNameFormat.format(time)
        var candidate = File(folder, "$base.png")
        var counter = 2
        // A clash on Pickle_<time>.png gives Pickle_<time>-2.png, then -3, and so on.
        while (candidate.exists()) {
            candidate = File(folder, "$base-${counter++}.png")
        }
        return candidate
    }


    /**
     * Frame (BGRA, with stride) → PNG through Skia.
     */
    fun encodePng(frame: Frame): ByteArray {
        // Only the first image plane is read.
        val buffer = frame.image?.firstOrNull() as? ByteBuffer
            ?: error("no picture")
        // The buffer must hold at least stride × height bytes, e.g. 7680 × 1080 for a 1920-wide
        // frame with a 7680-byte stride; otherwise get() throws.
        val pixels = ByteArray(frame.imageStride * frame.imageHeight)
        buffer.position(0)
        buffer.get(pixels)
        // The position is restored so the frame's buffer can be read again.
        buffer.position(0)

        // Rows are imageStride bytes apart, which may be more than width * 4.
        return Image.makeRaster(
            ImageInfo(
                frame.imageWidth,
                frame.imageHeight,
                ColorType.BGRA_8888,
                ColorAlphaType.OPAQUE,
            ),
            pixels,
            frame.imageStride,
        ).use { image ->
            checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes
        }
    }

}
