/*
 * Keeps an in-memory, timestamped log of at most 300 single-line entries that can be cleared or
 * read out as one text block. Every public method is synchronized on the object, which also guards
 * the unsynchronized private add.
 */
package com.belvalor.shared.multiplayer.lan.wire

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TunnelDiagnostics {
    private const val MAX_LINES = 300
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun clear(reason: String = "new session") {
        lines.clear()
        // Each clear starts the new log with its reason and the OS and Java versions.
        add("diagnostics cleared: $reason")
        add("os=${System.getProperty("os.name")} ${System.getProperty("os.version")}; java=${System.getProperty("java.version")}")
    }

    @Synchronized
    fun log(message: String) {
        add(message.replace('\n', ' '))
    }

    @Synchronized
    fun snapshot(): String = buildString {
        appendLine("Pickle PC Minecraft tunnel diagnostics v1")
        lines.forEach { appendLine(it) }
    }

    private fun add(message: String) {
        lines.addLast(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " | " + message)
        // Drops the oldest entries so only the newest 300 remain.
        while (lines.size > MAX_LINES) lines.removeFirst()
    }
}
