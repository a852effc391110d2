/*
 * Applies transform to the item at a numeric index; non-numbers throw ClassCastException.
 */
package com.belvalor.desktop.ui.connect

class ListIndexMapper2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?) = transform(items[(index as Number).toInt()])
}
