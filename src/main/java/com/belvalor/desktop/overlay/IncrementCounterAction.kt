/*
 * A callback that adds one to a Compose integer state each time it is invoked.
 */
package com.belvalor.desktop.overlay

import androidx.compose.runtime.MutableState

internal class IncrementCounterAction(
    private val counter: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        counter.value += 1
    }
}
