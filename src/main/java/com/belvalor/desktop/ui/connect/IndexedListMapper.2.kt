/*
 * Maps a numeric index to transform applied to the item at that position in items.
 */
package com.belvalor.desktop.ui.connect

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
