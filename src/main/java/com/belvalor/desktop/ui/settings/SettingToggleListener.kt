/*
 * Checkbox callback that adds its value to a shared selection set or removes it.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState

internal class SettingToggleListener(
    private val value: String,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // A new set is assigned each time. Adding a value already present or removing one that is
        // absent leaves the contents the same.
        selected.value = (
            if (enabled) {
                selected.value + value
            } else {
                selected.value - value
            }
        )
    }
}
