/*
 * Reads optional installer settings from install.json in the data directory; a missing or
 * unparsable file gives null for each.
 */
package com.belvalor.desktop.core

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path

object InstallHint {

    private data class Hint(
        val language: String? = null,
        val closeToTray: Boolean? = null
    )

    private fun readHint(path: Path): Hint? = runCatching {
        Gson().fromJson(Files.readString(path), Hint::class.java)
    }.getOrNull()

    fun readSupportedLanguage(
        path: Path = AppDataPaths.dataDir.resolve("install.json")
    ): String? = readHint(path)?.language
        ?.trim()
        ?.lowercase()
        ?.takeIf { it in setOf("ru", "en", "de") }

    fun readCloseToTray(path: Path = AppDataPaths.dataDir.resolve("install.json")): Boolean? =
        readHint(path)?.closeToTray

    // Explicit choice first, then the installer's hint, then the required default.
    fun firstNonNull(preferred: String?, required: String, fallback: String? = readSupportedLanguage()): String =
        preferred ?: fallback ?: required
}
