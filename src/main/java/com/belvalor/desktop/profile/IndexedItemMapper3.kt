/*
 * Looks up an item by index and returns transform of it.
 */
package com.belvalor.desktop.profile

class IndexedItemMapper3(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
