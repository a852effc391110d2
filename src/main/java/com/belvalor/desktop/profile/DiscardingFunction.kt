/*
 * Function object that ignores its argument and always returns null.
 */
package com.belvalor.desktop.profile

object DiscardingFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
