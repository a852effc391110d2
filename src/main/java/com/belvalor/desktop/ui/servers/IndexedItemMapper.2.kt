/*
 * Applies valueSelector to the dependencies element at a numeric index; a non-Number index throws.
 */
package com.belvalor.desktop.ui.servers

class IndexedItemMapper(
    private val valueSelector: (Any?) -> Any?,
    private val dependencies: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = valueSelector(dependencies[(index as Number).toInt()])
}
