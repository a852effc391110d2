package com.belvalor.desktop.ui.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds a counter that is bumped on every change notification, so observers of
 * [changeCounterFlow] can re-read dependent values.
 */
object LanguageChangeNotifier {

    /**
     * Starts at zero; only the change in value matters to collectors, not the number itself.
     */
    private val changeCounter = MutableStateFlow(0L)

    val changeCounterFlow: StateFlow<Long> = changeCounter

    fun notifyChanged() {
        // Read and write are separate steps, so two calls racing on different threads can produce
        // a single increment.
        changeCounter.value = changeCounter.value + 1L
    }
}
