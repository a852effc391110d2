package com.belvalor.desktop

/**
 * Stands in for a close action that does nothing.
 */
private object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
