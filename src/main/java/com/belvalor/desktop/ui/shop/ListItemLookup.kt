/*
 * Adapts a list into a function from an Int index to the mapped item.
 */
package com.belvalor.desktop.ui.shop

@Suppress("ParameterName")
class ListItemLookup(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[p1 as Int])
}
