/*
 * Ignores its argument and returns null for every input, including null.
 */
package com.belvalor.desktop.ui.connect

internal object NullResultLambda2 : (Any?) -> Nothing? {
    public override fun invoke(item: Any?): Nothing? {
        return null
    }
}
