/*
 * Maps a numeric index, such as 2L, to transform(items[2]).
 */
package com.belvalor.desktop.ui.connect

class ListIndexMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?) = transform(items[(index as Number).toInt()])
}
