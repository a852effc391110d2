/*
 * Exercises RecordingManager over a JUnit temporary folder. It names new files from a prefix and a
 * timestamp, with numeric suffixes on clashes, lists mp4 files by modification time, and validates
 * renames. FileNameSanitizer and MediaFormatter.formatDuration are checked on their own.
 */
package com.belvalor.desktop.app.recording

import java.io.File
import java.nio.file.Path
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RecordingLibraryTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `recordings started in the same second get numbered names`() {
        // The manager takes its folder from a lambda, which here always returns the temporary dir.
        val files = RecordingManager { dir.toFile() }
        val time = LocalDateTime.of(2026, 5, 1, 13, 4, 9)
        // Each file is written before the next createFile, so the second and third calls meet
        // existing names and get _2 and _3.
        val first = files.createFile("Pickle_", time).also { it.writeText("a") }
        val second = files.createFile("Pickle_", time).also { it.writeText("b") }
        assertEquals("Pickle_2026-05-01_13-04-09.mp4", first.name)
        assertEquals("Pickle_2026-05-01_13-04-09_2.mp4", second.name)
        assertEquals("Pickle_2026-05-01_13-04-09_3.mp4", files.createFile("Pickle_", time).name)
    }

    @Test
    fun `the library lists only mp4 files, newest first`() {
        val files = RecordingManager { dir.toFile() }
        File(dir.toFile(), "old.mp4").apply { writeText("x"); setLastModified(1_000_000L) }
        // The extension check ignores case, and the explicit times put new before old whatever the
        // creation order.
        File(dir.toFile(), "new.MP4").apply { writeText("x"); setLastModified(2_000_000L) }
        File(dir.toFile(), "notes.txt").writeText("x")
        assertEquals(listOf("new", "old"), files.listRecordings().map { it.baseName })
    }

    @Test
    fun `rename refuses reserved, empty and taken names and keeps the file`() {
        val files = RecordingManager { dir.toFile() }
        File(dir.toFile(), "clip.mp4").writeText("x")
        val item = files.listRecordings().single()
        File(dir.toFile(), "taken.mp4").writeText("y")
        // count is compared before and after each rename, so refused renames must leave it
        // unchanged.
        val before = files.count
        // con is refused as a reserved name, and a name left empty after removing forbidden
        // characters is refused too.
        assertEquals(RecordingManager.RenameResult.Invalid, files.rename(item, "con"))
        assertEquals(RecordingManager.RenameResult.Invalid, files.rename(item, " :*? "))
        // A typed .mp4 extension is accepted, so taken.mp4 clashes with the existing file.
        assertEquals(RecordingManager.RenameResult.Taken, files.rename(item, "taken.mp4"))
        assertTrue(item.file.exists())
        assertEquals(before, files.count)
        // Forbidden characters are dropped instead of refusing the name: My: match? becomes My
        // match.
        assertEquals(RecordingManager.RenameResult.Done, files.rename(item, "My: match?"))
        assertFalse(item.file.exists())
        assertTrue(File(dir.toFile(), "My match.mp4").exists())
        assertEquals(before + 1, files.count)
    }

    @Test
    fun `sanitized names keep device-like stems that are not reserved and cap the length`() {
        // CON1 is not reserved, but lpt9 is, even with an extension; a 200-character name is cut
        // to MAX_LENGTH.
        assertEquals("CON1", FileNameSanitizer.sanitize("CON1"))
        assertNull(FileNameSanitizer.sanitize("lpt9.mp4"))
        assertEquals(FileNameSanitizer.MAX_LENGTH, FileNameSanitizer.sanitize("a".repeat(200))!!.length)
    }

    @Test
    fun `recording time shows hours only past one hour`() {
        // 59999 ms is 59.999 s, shown as 00:59 with the fraction dropped; 3725000 ms is 1 h 2 min
        // 5 s, and the hour appears unpadded.
        assertEquals("00:59", MediaFormatter.formatDuration(59_999))
        assertEquals("1:02:05", MediaFormatter.formatDuration(3_725_000))
    }
}
