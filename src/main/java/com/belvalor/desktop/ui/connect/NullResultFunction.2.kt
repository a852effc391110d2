/*
 * A function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

object NullResultFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
