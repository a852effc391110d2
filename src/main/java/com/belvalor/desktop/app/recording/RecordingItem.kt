package com.belvalor.desktop.app.recording

import java.io.File

/**
 * Equality compares file, size and modification time, so an item with a stale size or time is not
 * equal to a freshly listed one.
 */
data class RecordingItem(
    val file: File,
    val sizeBytes: Long,
    val modifiedMillis: Long,
) {
    val baseName: String get() = file.nameWithoutExtension

    /** True for clips, whose file names start with "Clip_". */
    val isClip: Boolean get() = file.name.startsWith("Clip_")
}
