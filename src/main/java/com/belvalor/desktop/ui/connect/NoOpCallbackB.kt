/*
 * A file-private zero-argument callback whose invocation has no effect.
 */
package com.belvalor.desktop.ui.connect

private object NoOpCallbackB : () -> Unit {
    override fun invoke() = Unit
}
