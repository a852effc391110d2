/*
 * Reads the list element at a numeric index and returns the transform's non-null result for it.
 */
package com.belvalor.desktop.ui.stream

class ListIndexFetcher(
    private val transform: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Any, Any> {
    fun itemAt(index: Int): Any = transform(items[index])
    override fun invoke(p1: Any): Any = itemAt((p1 as Number).toInt())
}
