/*
 * Function object that accepts any argument and always returns null.
 */
package com.belvalor.desktop.profile

object DiscardingFunction2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
