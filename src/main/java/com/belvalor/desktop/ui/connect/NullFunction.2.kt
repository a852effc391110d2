/*
 * A single shared function that returns null for any argument.
 */
package com.belvalor.desktop.ui.connect

object NullFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
