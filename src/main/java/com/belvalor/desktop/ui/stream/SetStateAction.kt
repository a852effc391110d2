/*
 * Callback that, when invoked, writes its fixed string into the given state.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState

internal class SetStateAction(
    val value: String,
    val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        state.value = value
    }
}
