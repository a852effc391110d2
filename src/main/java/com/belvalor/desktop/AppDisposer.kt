/*
 * Resets the controller's close action and notification handler to do-nothing lambdas when the
 * owning Compose effect is disposed.
 */
package com.belvalor.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.belvalor.desktop.app.AppController

private class AppDisposer(private val app: AppController) : DisposableEffectResult {
    override fun dispose() {
        app.onCloseAction = NoOpCallback
        app.notifications.onNotify = NoOpStringPairAction
    }
}
