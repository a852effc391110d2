/*
 * Casts the argument to Number and maps the item at that index.
 */
package com.belvalor.desktop.ui.stream

class IndexedItemMapperC(
    val mapper: (Any?) -> Any?,
    val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? =
        mapper(items[(o as Number).toInt()])
}
