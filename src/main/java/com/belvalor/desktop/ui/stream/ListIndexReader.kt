/*
 * Applies the transform to the element at a numeric index; an argument that is not a Number throws
 * ClassCastException.
 */
package com.belvalor.desktop.ui.stream

class ListIndexReader(
    private val transform: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Any, Any?> {
    fun itemAt(index: Int): Any? = transform(items[index])
    override fun invoke(p1: Any): Any? = itemAt((p1 as Number).toInt())
}
