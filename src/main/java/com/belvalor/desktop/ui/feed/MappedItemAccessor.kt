/*
 * Adapts a list to an index lookup returning the transformed item.
 */
package com.belvalor.desktop.ui.feed

internal class MappedItemAccessor(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
