/*
 * A function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.feed

private object NullReturnFunction : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? = null
}
