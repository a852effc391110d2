/*
 * Writes a plain-text report for each uncaught exception into the logs folder of the data
 * directory and keeps only the ten newest. The installed handler chains to whichever default
 * handler was set before it, so earlier handling still runs.
 */
package com.belvalor.desktop.core

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object CrashReporter {

    val logDir: Path
        get() = AppDataPaths.dataDir.resolve("logs")

    fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrashReport(logDir, thread.name, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun writeCrashReport(
        logDir: Path,
        threadName: String,
        error: Throwable,
        now: LocalDateTime = LocalDateTime.now(),
    ): Path {
        Files.createDirectories(logDir)
        // Names carry the time to the second, so two crashes in the same second share one file and
        // the later one overwrites it.
        val out = logDir.resolve(
            "crash-" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt",
        )
        Files.writeString(
            out,
            buildString {
                append("Pickle 0.1.16, ")
                append(System.getProperty("os.name"))
                append(' ')
                append(System.getProperty("os.version"))
                append(", Java ")
                append(System.getProperty("java.version"))
                appendLine()
                append("Thread: ")
                appendLine(threadName)
                appendLine()
                append(error.stackTraceToString())
            },
        )
        pruneOldReports(logDir)
        return out
    }

    // Keeps the ten newest crash reports and deletes the rest.
    private fun pruneOldReports(logDir: Path) {
        val reports = Files.list(logDir).use { files -> files.filter { it.isCrashReport }.toList() }
        reports
            .sortedWith(compareByDescending { it.fileName.toString() })
            .drop(10)
            .forEach { runCatching { Files.delete(it) } }
    }

    private val Path.isCrashReport: Boolean
        get() = fileName.toString().startsWith("crash-")
}
