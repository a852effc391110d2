/*
 * Looks up an element by any numeric index and returns the transform's non-null result.
 */
package com.belvalor.desktop.ui.stream

class ListIndexTransform(
    private val transform: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Any, Any> {
    fun itemAt(index: Int): Any = transform(items[index])
    override fun invoke(p1: Any): Any = itemAt((p1 as Number).toInt())
}
