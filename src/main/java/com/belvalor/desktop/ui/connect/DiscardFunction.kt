/*
 * A shared function object that ignores its argument and returns null.
 */
package com.belvalor.desktop.ui.connect

object DiscardFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
