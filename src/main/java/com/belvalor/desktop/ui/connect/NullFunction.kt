package com.belvalor.desktop.ui.connect

// Maps every input to null.
object NullFunction : (Any?) -> Any? {
    /**
     * Returns Nothing? because the result is always null.
     */
    override fun invoke(x: Any?): Nothing? = null
}
