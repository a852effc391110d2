package com.belvalor.desktop.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.belvalor.desktop.app.AppController

/**
 * Handed back from a DisposableEffect, so leaving composition calls stopAll on the controller.
 */
class ScaleDisposer(private val scaleHost: com.belvalor.desktop.app.AppController) : DisposableEffectResult {
    override fun dispose() { scaleHost.stopAll() }
}
