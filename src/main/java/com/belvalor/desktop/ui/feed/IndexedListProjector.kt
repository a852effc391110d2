/*
 * Maps an index to function(list[index]); indexes outside the list throw on lookup.
 */
package com.belvalor.desktop.ui.feed

class IndexedListProjector(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = function(list[index])
}
