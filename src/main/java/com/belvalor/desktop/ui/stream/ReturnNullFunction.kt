/*
 * Ignores its argument and returns null; INSTANCE offers one shared instance.
 */
package com.belvalor.desktop.ui.stream

class ReturnNullFunction : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null

    companion object {
        val INSTANCE: ReturnNullFunction = ReturnNullFunction()
    }
}
