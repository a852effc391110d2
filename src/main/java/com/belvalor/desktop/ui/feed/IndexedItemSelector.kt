/*
 * Returns transform of items[index]; an index out of range throws.
 */
package com.belvalor.desktop.ui.feed

internal class IndexedItemSelector(
    val transform: (Any?) -> Any?,
    val items: List<Any?>,
) {
    fun itemAt(index: Int): Any? {
        return transform(items[index])
    }
}
