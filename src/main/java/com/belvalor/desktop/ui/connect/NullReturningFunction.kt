/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

class NullReturningFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null

    companion object {
        val instance = NullReturningFunction()
    }
}
