/*
 * Models timeline rows as day separators or messages, each with a key. Day keys are "day:" plus
 * the date, and message keys are the line's id.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.ChatLine
import java.time.LocalDate

internal sealed interface TimelineItem {
    val key: Any

    data class Day(val day: LocalDate) : TimelineItem {
        override val key: Any
            get() = "day:$day"
    }

    data class Message(val line: ChatLine, val continuesAbove: Boolean) : TimelineItem {
        override val key: Any
            get() = line.id
    }
}
