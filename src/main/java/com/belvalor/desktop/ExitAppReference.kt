/*
 * Wraps an ApplicationScope so that calling it as a plain function exits the application.
 */
package com.belvalor.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitAppReference(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override fun invoke() { receiver.exitApplication() }
}
