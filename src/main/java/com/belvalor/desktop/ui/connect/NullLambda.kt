/*
 * Function object that discards its argument and returns null every time.
 */
package com.belvalor.desktop.ui.connect

internal object NullLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
