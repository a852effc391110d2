/*
 * Index 1.9 becomes 1 through toInt, so the transform receives items[1], and its result may be
 * null.
 */
package com.belvalor.desktop.ui.stream

class ListIndexSelector(
    private val transform: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Any, Any?> {
    fun itemAt(index: Int): Any? = transform(items[index])
    override fun invoke(p1: Any): Any? = itemAt((p1 as Number).toInt())
}
