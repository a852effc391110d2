/*
 * Maps a Number index to delegate(items[index]) and returns a non-null result.
 */
package com.belvalor.desktop.ui.servers

class IndexedListMapper(
    private val delegate: (Any) -> Any,
    private val items: List<Any>,
) : (Any) -> Any {
    override fun invoke(index: Any): Any = delegate(items[(index as Number).toInt()])
}
