/*
 * Ignores its single argument and always returns null.
 */
package com.belvalor.desktop.ui.feed

object NullFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
