/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

internal object DiscardLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
