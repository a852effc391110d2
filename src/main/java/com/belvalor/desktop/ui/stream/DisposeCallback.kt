/*
 * Runs the wrapped callback with null when Compose disposes the effect.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.DisposableEffectResult

class DisposeCallback(private val callback: (Nothing?) -> Unit) : DisposableEffectResult {
    override fun dispose() = callback(null)
}
