/*
 * Returns the item at the given index after passing it through the transform.
 */
package com.belvalor.desktop.profile

private class ListIndexMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
