/*
 * One shared function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.shop

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
