/*
 * Resolves the data directory once, on first access, and creates it; a non-blank pickle.dataDir
 * system property overrides the default location.
 */
package com.belvalor.desktop.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object AppDataPaths {

    val dataDir: Path by lazy {
        val overridden = System.getProperty("pickle.dataDir")
        if (!overridden.isNullOrBlank()) {
            Paths.get(overridden).also { Files.createDirectories(it) }
        } else {
            // A blank APPDATA falls back to the home directory.
            val appdata = System.getenv("APPDATA")
                ?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")
            Paths.get(appdata, "Pickle").also { Files.createDirectories(it) }
        }
    }
}
