package com.belvalor.desktop.app

import com.belvalor.desktop.core.HotkeyCombo

/** Default hotkeys by action id. */
object SettingsProvider {
    /**
     * Only action 8 has a default; any other action id gets no entry from this map.
     */
    val defaultHotkeys: Map<Int, HotkeyCombo> = mapOf(
        8 to HotkeyCombo(3, 83),
    )
}
