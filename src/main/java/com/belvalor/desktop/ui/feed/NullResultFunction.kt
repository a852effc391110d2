package com.belvalor.desktop.ui.feed

// Ignores its argument and always yields null
object NullResultFunction : (Any?) -> Nothing? {
    /**
     * Lets callers pass a function that always yields null, for example as a key selector.
     */
    override fun invoke(unused: Any?): Nothing? = null
}
