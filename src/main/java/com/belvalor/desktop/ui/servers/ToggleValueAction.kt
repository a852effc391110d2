/*
 * Toggles a string state: if it equals the value it becomes empty, otherwise it becomes the value.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState

internal class ToggleValueAction(
    private val stateToClear: MutableState<String>,
    private val valueToClear: String,
) : () -> Unit {
    override fun invoke() {
        stateToClear.value = if (stateToClear.value == valueToClear) "" else valueToClear
    }
}
