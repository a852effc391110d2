/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.notifications

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
