/*
 * Turns a numeric index into mapper's result for the item at that index.
 */
package com.belvalor.desktop.overlay

class LazyItemsFactory(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
