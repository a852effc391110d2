/*
 * Maps preset numbers to hotkey combos; looking up any other number with get returns null.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.desktop.core.HotkeyCombo

object StreamPresets {
    val presets: Map<Int, HotkeyCombo> =
        mapOf(
            7 to HotkeyCombo(3, 84),
            1 to HotkeyCombo(6, 76),
            2 to HotkeyCombo(6, 77),
        )
}
