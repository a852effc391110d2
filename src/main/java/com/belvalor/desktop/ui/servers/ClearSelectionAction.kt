/*
 * Toggles a string state between one fixed value and empty, then always sets a separate expanded
 * flag to false.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(
    private val stateToClear: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
    private val valueToClear: String,
) : () -> Unit {
    override fun invoke() {
        stateToClear.value = if (stateToClear.value == valueToClear) "" else valueToClear
        expandedState.value = false
    }
}
