package com.belvalor.desktop

/**
 * Replaces the activation handler so it does nothing.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
