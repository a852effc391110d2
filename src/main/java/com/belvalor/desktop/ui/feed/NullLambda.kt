/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.feed

data object NullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
