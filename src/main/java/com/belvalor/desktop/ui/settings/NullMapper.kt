/*
 * A function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.settings

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
