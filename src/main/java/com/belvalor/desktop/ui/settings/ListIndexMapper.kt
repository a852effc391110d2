/*
 * Calling it with an index applies transform to that list element.
 */
package com.belvalor.desktop.ui.settings

class ListIndexMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(list[index])
}
