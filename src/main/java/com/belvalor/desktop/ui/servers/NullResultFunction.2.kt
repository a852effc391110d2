/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.servers

object NullResultFunction : (Any?) -> Nothing? {
    fun returnNull(item: Any?): Nothing? = null

    override fun invoke(p1: Any?): Nothing? = returnNull(p1)
}
