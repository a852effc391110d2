/*
 * Key selector that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.servers

object NullKeySelector : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
