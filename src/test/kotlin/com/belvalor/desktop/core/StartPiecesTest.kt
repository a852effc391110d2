/*
 * Covers startup pieces, each with a temp folder or an in-memory store: the single-instance lock,
 * crash report rotation, hotkey registration off Windows and the autostart entry.
 */
package com.belvalor.desktop.core

import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartPiecesTest {

    @Test
    fun `a second launch gets no lock and raises the first`() {
        val dir = Files.createTempDirectory("lock")
        val first = SingleInstanceLock.acquire(dir)!!
        val raised = CountDownLatch(1)
        first.setOnActivate { raised.countDown() }
        assertNull(SingleInstanceLock.acquire(dir))
        assertTrue(raised.await(5, TimeUnit.SECONDS))
        first.close()
    }

    @Test
    fun `a crash writes its report and only the ten newest stay`() {
        val dir = Files.createTempDirectory("logs")
        repeat(12) { i ->
            CrashReporter.writeCrashReport(dir, "main", IllegalStateException("boom $i"), LocalDateTime.of(2026, 1, 1, 0, 0, i))
        }
        val reports = Files.list(dir).use { it.map { p -> p.fileName.toString() }.sorted().toList() }
        assertEquals(10, reports.size)
        assertEquals("crash-20260101-000002.txt", reports.first())
        assertTrue(Files.readString(dir.resolve(reports.last())).contains("boom 11"))
    }

    @Test
    fun `hotkeys off Windows register none and the listener still returns`() {
        // With no hotkey registered, close must still return.
        val listener = HotkeyListener(mapOf(1 to HotkeyCombo(0, 0x70))) {}
        assertEquals(emptySet<Int>(), listener.registered)
        listener.close()
    }

    @Test
    fun `the autostart entry follows the program's path only while it exists`() {
        // An in-memory PreferenceStore that holds the autostart entry as a plain string.
        val store = object : PreferenceStore {
            var entry: String? = null
            override fun getValue() = entry
            override fun setValue(value: String) { entry = value }
            override fun clear() { entry = null }
        }
        AutostartToggle(store, "C:\\Pickle\\new.exe").updateIfChanged()
        // With no entry, updateIfChanged creates none.
        assertNull(store.entry)
        store.entry = "\"C:\\Pickle\\old.exe\" --background"
        AutostartToggle(store, "C:\\Pickle\\new.exe").updateIfChanged()
        // An existing entry gets the new path and keeps its quoting and the --background argument.
        assertEquals("\"C:\\Pickle\\new.exe\" --background", store.entry)
    }
}
