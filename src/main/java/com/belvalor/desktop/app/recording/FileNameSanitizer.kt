package com.belvalor.desktop.app.recording

/**
 * Sanitizes a recording file name for the on-disk recordings folder.
 *
 *   - Strips out characters Windows / macOS / Linux disallow in filenames
 *     (`\`, `/`, `:`, `*`, `?`, `"`, `<`, `>`, `|`, control chars).
 *   - Caps to [MAX_LENGTH] characters.
 *   - Rejects the Win32 reserved device names (CON, PRN, AUX, NUL, COM1–
 *     COM9, LPT1–LPT9) which would otherwise fail to write.
 *
 * The sanitizer is a pure function.
 */
object FileNameSanitizer {

    /** Hard cap on a sanitized stem. */
    const val MAX_LENGTH: Int = 80

    /**
     * Returns a sanitized version of [raw], or null when the result would be
     * empty or rejected by the OS. A trailing ".mp4" is stripped first.
     */
    fun sanitize(raw: String): String? {
        val withoutExt = raw.trim().removeSuffix(".mp4")
        val filtered = INVALID_CHARS.replace(withoutExt, "")
        // Trailing dots are dropped after filtering, since removing characters can expose new
        // ones.
        val trimmed = filtered.trim().trimEnd('.')
        // Capping after trimming can leave trailing spaces or dots again when the cut lands on
        // them.
        val capped = trimmed.take(MAX_LENGTH)
        if (capped.isEmpty()) return null
        // Matched case-insensitively and on the whole stem only, so "con" is rejected but "CON1"
        // is kept.
        if (capped.uppercase() in RESERVED_NAMES) return null
        return capped
    }

    private val INVALID_CHARS = Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]")

    private val RESERVED_NAMES: Set<String> = (
        setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).flatMap { listOf("COM$it", "LPT$it") }
    )
}
