/*
 * A function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.profile

private object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
