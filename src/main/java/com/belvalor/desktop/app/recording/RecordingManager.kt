package com.belvalor.desktop.app.recording

import androidx.compose.runtime.mutableIntStateOf
import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Keeps recordings as MP4 files in a root folder and tracks in-app library changes.
 */
class RecordingManager(
    /**
     * Resolver for the recordings root folder. The default points at
     * `~/Videos/Pickle/`.
     */
    private val rootFolder: () -> File = Defaults::defaultFolder,
) {
    /**
     * Backed by Compose state so readers of count recompose when it is bumped.
     */
    private val countState = mutableIntStateOf(0)

    /** Bumps each time the folder contents may have changed. */
    var count: Int
        get() = countState.intValue
        private set(value) { countState.intValue = value }

    /** Ensures the recordings folder exists and returns it. */
    val folder: File
        get() {
            // Resolved on every access, so a changed resolver takes effect without a new manager.
            val root = rootFolder()
            // Failure to create is ignored; the folder is returned whether or not it exists.
            root.mkdirs()
            return root
        }

    fun incrementCount() { count++ }

    /**
     * Lists MP4 files in the recordings folder, newest first.
     */
    fun listRecordings(): List<RecordingItem> = (folder.listFiles { f -> f.isFile && f.extension.equals("mp4", ignoreCase = true) } ?: emptyArray())
        .map { RecordingItem(file = it, sizeBytes = it.length(), modifiedMillis = it.lastModified()) }
        .sortedByDescending { it.modifiedMillis }

    /**
     * Returns a timestamped, not yet existing .mp4 path in the folder,
     * appending a number when the name is already taken.
     */
    fun createFile(prefix: String, time: LocalDateTime = LocalDateTime.now()): File {
        // Example: prefix "Clip_" at 2024-05-01 13:04:09 gives "Clip_2024-05-01_13-04-09".
        val name = prefix + time.format(timestampFormat)
        val base = File(folder, "$name.mp4")
        var target = base
        var n = 2
        while (target.exists()) {
            // Second-level timestamps can collide, so suffixes start at _2, then _3 and so on.
            target = File(folder, "${name}_$n.mp4")
            n++
        }
        return target
    }

    /**
     * Moves a file to the trash instead of deleting it permanently.
     * Returns true only if the OS accepted the move.
     */
    fun trash(item: RecordingItem): Boolean {
        // Unsupported platforms throw; runCatching turns that into false.
        val success = runCatching { Desktop.getDesktop().moveToTrash(item.file) }.getOrDefault(false)
        if (success) incrementCount()
        return success
    }

    /**
     * Renames the recording's file within its folder.
     *
     * Returns [RenameResult.Done] on success or a typed result describing
     * why it didn't take (invalid name, collision, I/O failure) so
     * the caller can show a precise error.
     */
    fun rename(item: RecordingItem, newName: String): RenameResult {
        val safe = FileNameSanitizer.sanitize(newName) ?: return RenameResult.Invalid
        val target = File(item.file.parentFile, "$safe.mp4")
        // Renaming to the item's own name is allowed and falls through to renameTo.
        if (target.exists() && target != item.file) return RenameResult.Taken
        if (!item.file.renameTo(target)) return RenameResult.Failed
        incrementCount()
        return RenameResult.Done
    }

    /**
     * Done is the only success value; the rest map to rename failures.
     */
    enum class RenameResult { Done, Invalid, Taken, Failed }

    companion object Defaults {
        private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

        /** Default recordings folder. */
        fun defaultFolder(): File = File(File(System.getProperty("user.home"), "Videos"), "Pickle")
    }
}
