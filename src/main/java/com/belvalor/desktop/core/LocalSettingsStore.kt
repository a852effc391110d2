/*
 * Keeps settings in memory, read once from a JSON file at construction and written back after each
 * transform-based update.
 */
package com.belvalor.desktop.core

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path

class LocalSettingsStore(
    private val settingsFile: Path = AppDataPaths.dataDir.resolve("settings.json"),
) {
    private val gson = Gson()
    var settings: LocalSettingsData = loadSettings()
        private set

    fun updateSettings(transform: (LocalSettingsData) -> LocalSettingsData) {
        settings = transform(settings)
        saveSettings()
    }

    private fun loadSettings(): LocalSettingsData {
        return try {
            // A missing or unreadable file, or JSON that parses to null, gives default settings.
            gson.fromJson(Files.readString(settingsFile), LocalSettingsData::class.java) ?: LocalSettingsData()
        } catch (_: Throwable) {
            LocalSettingsData()
        }
    }

    private fun saveSettings() {
        try {
            // If the write fails, the in-memory settings keep the update while the file keeps its
            // old contents.
            Files.writeString(settingsFile, gson.toJson(settings))
        } catch (_: Throwable) {
            // Write failures are ignored.
        }
    }
}
