/*
 * Holds one private companion-level formatter that renders zero-padded, day-first timestamps with
 * 24-hour time.
 */
package com.belvalor.desktop.ui.connect

import java.time.format.DateTimeFormatter

class CommunityPanes {
    companion object {
        // Shared day.month.year hour:minute formatter.
        private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    }
}
