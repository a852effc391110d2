/*
 * Turns a function on list items into one that takes a Number index.
 */
package com.belvalor.desktop.ui.servers

class IndexedListFunction(
    private val delegate: (Any) -> Any?,
    private val items: List<Any>,
) : (Any) -> Any? {
    override fun invoke(index: Any): Any? = delegate(items[(index as Number).toInt()])
}
