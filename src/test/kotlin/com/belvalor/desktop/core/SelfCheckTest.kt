/*
 * Runs every self check into a temp report and expects runAll to return false, with exactly the
 * listed checks failing in that order.
 */
package com.belvalor.desktop.core

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class SelfCheckTest {

    @Test
    fun `every check but the Windows-only ones and the absent update key passes here`() {
        val out = Files.createTempFile("selfcheck", ".txt")
        assertFalse(SelfCheck.runAll(out))
        val lines = Files.readAllLines(out)
        // A failing line starts with FAIL, and the check's name runs up to the first colon.
        val failed = lines.filter { it.startsWith("FAIL") }.map { it.removePrefix("FAIL ").substringBefore(':') }
        assertEquals(
            listOf(
                "session file through Windows encryption",
                "Windows file dialogs (COM)",
                "screen sound without Pickle's own (process loopback COM callbacks)",
                "window list for recording several windows",
                "resources",
            ),
            failed,
        )
        // The report ends with a DONE line that names the overall result.
        assertEquals("DONE failed", lines.last())
    }
}
