/*
 * A callback that accepts any argument and always returns null.
 */
package com.belvalor.desktop.profile

object NullResultFunction : (Any?) -> Nothing? {
    fun returnNull(ignored: Any?): Nothing? = null

    override fun invoke(p1: Any?): Nothing? = returnNull(p1)
}
