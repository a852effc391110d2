/*
 * A single function instance that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

object NullFunction2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
