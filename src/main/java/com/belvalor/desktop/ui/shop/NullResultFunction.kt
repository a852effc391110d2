/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.shop

@Suppress("ParameterName")
object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
