package com.belvalor.desktop.app.recording

import com.belvalor.desktop.core.HotkeyCombo

/**
 * Default hotkey combos keyed by index.
 */
object QualityProfiles {
    /**
     * Only indices 3 and 4 have defaults, both using modifier mask 3; any other index gets null
     * from this map.
     */
    val profiles: Map<Int, HotkeyCombo> = mapOf(
        3 to HotkeyCombo(modifiers = 3, key = 0x52),
        4 to HotkeyCombo(modifiers = 3, key = 0x50),
    )
}
