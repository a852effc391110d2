/*
 * Do-nothing callback that AppDisposer installs as the controller's close action.
 */
package com.belvalor.desktop

internal object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
