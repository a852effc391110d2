/*
 * Maps a numeric index to the transform of the list item there.
 */
package com.belvalor.desktop.ui.connect

class IndexedItemLookup(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = transform(items[index])

    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
