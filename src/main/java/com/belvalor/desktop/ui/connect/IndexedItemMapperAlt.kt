/*
 * Maps an index to transform(items[index]); any out-of-range index throws.
 */
package com.belvalor.desktop.ui.connect

internal class IndexedItemMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = transform(items[p1])
}
