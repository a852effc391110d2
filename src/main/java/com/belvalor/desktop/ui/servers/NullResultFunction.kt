/*
 * A single shared function that ignores its argument and returns null.
 */
package com.belvalor.desktop.ui.servers

object NullResultFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
