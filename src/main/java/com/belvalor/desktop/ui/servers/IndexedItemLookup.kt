/*
 * Turns a numeric index into mapper's result for that element of source.
 */
package com.belvalor.desktop.ui.servers

class IndexedItemLookup(
    private val mapper: (Any?) -> Any?,
    private val source: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = mapper(source[(index as Number).toInt()])
}
