/*
 * A file-private callback that does nothing when invoked.
 */
package com.belvalor.desktop.ui.connect

private object NoOpCallbackA : () -> Unit {
    override fun invoke() = Unit
}
