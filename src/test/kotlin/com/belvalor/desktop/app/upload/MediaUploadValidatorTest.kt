/*
 * Checks MediaUploadValidator.validate by file type, badge need, size and measured length, using
 * files made in a JUnit temp folder.
 */
package com.belvalor.desktop.app.upload

import java.io.File
import java.io.RandomAccessFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MediaUploadValidatorTest {

    @TempDir
    lateinit var dir: File

    /**
     * setLength sizes the file without the test writing any bytes, so multi-megabyte files are
     * cheap to make.
     */
    private fun file(name: String, size: Long): File =
        File(dir, name).also { RandomAccessFile(it, "rw").use { raf -> raf.setLength(size) } }

    @Test
    fun `upload checks refuse a wrong type or size`() {
        assertEquals(MediaUploadValidator.UploadError.WrongType, MediaUploadValidator.validate(file("notes.txt", 10), "user"))
        assertEquals(MediaUploadValidator.UploadError.NeedsBadge, MediaUploadValidator.validate(file("moving.gif", 10), "user"))
        // The size limit is 5 MiB inclusive: one byte over is TooBig, exactly 5 MiB passes, and
        // the upper-case extension is still accepted.
        assertEquals(MediaUploadValidator.UploadError.TooBig, MediaUploadValidator.validate(file("big.png", 5L * 1024 * 1024 + 1), "user"))
        assertNull(MediaUploadValidator.validate(file("edge.PNG", 5L * 1024 * 1024), "user"))
        assertEquals(
            MediaUploadValidator.UploadError.TooLong,
            MediaUploadValidator.validate(file("clip.mp4", 10), "official", measureLength = { 10_001L }),
        )
    }
}
