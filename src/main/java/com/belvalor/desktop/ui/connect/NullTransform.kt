/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

object NullTransform : (Any?) -> Nothing? {

    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }

}
