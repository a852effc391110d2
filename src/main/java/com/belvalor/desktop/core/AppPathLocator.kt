/*
 * Resolves the executable path from the jpackage launcher property, falling back to the current
 * process command.
 */
package com.belvalor.desktop.core

internal object AppPathLocator {
    fun getAppPath(): String? {
        val jpackagePath = System.getProperty("jpackage.app-path")
        if (!jpackagePath.isNullOrBlank()) return jpackagePath

        val processPath = ProcessHandle.current().info().command().orElse("")
        // Any other command, including an empty one, gives null.
        return if (processPath.endsWith("Pickle.exe", ignoreCase = true)) processPath else null
    }
}
