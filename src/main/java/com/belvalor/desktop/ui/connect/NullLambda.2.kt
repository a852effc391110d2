/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

internal object NullLambda : (Any?) -> Nothing? {

  fun nullResult(o: Any?) = null

    override operator fun invoke(o: Any?) = nullResult(o)
}
