/*
 * A shared function object that ignores its argument and returns null.
 */
package com.belvalor.desktop.ui.connect

object NullResultFunction : (Any?) -> Nothing? {
    fun returnNull(value: Any?): Nothing? {
        return null
    }

    override fun invoke(value: Any?): Nothing? = returnNull(value)
}
