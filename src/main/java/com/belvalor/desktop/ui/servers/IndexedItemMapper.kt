/*
 * Works as an Int function that returns the transform of the list element at that index.
 */
package com.belvalor.desktop.ui.servers

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    fun applyAt(i: Int) = transform(items[i])

    override operator fun invoke(p1: Int) = applyAt(p1)
}
