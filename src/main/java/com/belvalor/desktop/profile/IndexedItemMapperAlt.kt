/*
 * Given a number, applies transform to the item of items at that index.
 */
package com.belvalor.desktop.profile

class IndexedItemMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Number) -> Any? {
    fun itemAt(index: Int): Any? = transform(items[index])

    override fun invoke(p1: Number): Any? = itemAt(p1.toInt())
}
