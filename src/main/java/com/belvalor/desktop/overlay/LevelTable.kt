/*
 * Holds a fixed, read-only map from an integer key to a HotkeyCombo, with a single entry.
 */
package com.belvalor.desktop.overlay

import com.belvalor.desktop.core.HotkeyCombo

object LevelTable {
    private val table: Map<Int, HotkeyCombo> = mapOf(
        14 to HotkeyCombo(3, 71)
    )

    fun getTable(): Map<Int, HotkeyCombo> {
        return table
    }
}
