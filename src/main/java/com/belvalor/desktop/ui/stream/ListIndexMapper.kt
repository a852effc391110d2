/*
 * Takes any Number as the index, cuts it to an Int with toInt, and returns the transformed
 * element.
 */
package com.belvalor.desktop.ui.stream

class ListIndexMapper(
    private val transform: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Any, Any?> {
    fun itemAt(index: Int): Any? = transform(items[index])
    override fun invoke(p1: Any): Any? = itemAt((p1 as Number).toInt())
}
