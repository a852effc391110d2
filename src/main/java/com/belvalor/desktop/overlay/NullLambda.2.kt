/*
 * A shared one-argument function that ignores its input and returns null.
 */
package com.belvalor.desktop.overlay

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
