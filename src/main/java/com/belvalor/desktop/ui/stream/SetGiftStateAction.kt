/*
 * No-argument action that writes the captured gift item into the given mutable state when invoked,
 * so composables reading that state can recompose.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState
import com.belvalor.shared.domain.model.StreamGiftItem

private class SetGiftStateAction(
    private val item: StreamGiftItem,
    private val state: MutableState<StreamGiftItem?>
) : Function0<Unit> {
    fun apply() {
        state.value = item
    }

    override fun invoke() = apply()
}
