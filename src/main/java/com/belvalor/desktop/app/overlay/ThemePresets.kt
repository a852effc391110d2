/*
 * Maps preset numbers 5 and 6 to fixed hotkeys, both with modifiers 3, on keys C and L.
 */
package com.belvalor.desktop.app.overlay

import com.belvalor.desktop.core.HotkeyCombo
import java.awt.event.KeyEvent.VK_C
import java.awt.event.KeyEvent.VK_L

object ThemePresets {
    val THEME_PRESETS: Map<Int, HotkeyCombo> = mapOf(
        5 to HotkeyCombo(modifiers = 3, key = VK_C),
        6 to HotkeyCombo(modifiers = 3, key = VK_L)
    )
}
