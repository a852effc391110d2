package com.belvalor.desktop.ui.connect

/**
 * Yields null for any argument.
 */
object NullFunction : (Any?) -> Nothing? {
    fun nullify(value: Any?): Nothing? = null

    /**
     * The argument is ignored; Nothing? permits only null.
     */
    override fun invoke(p1: Any?): Nothing? = nullify(p1)
}
