/*
 * Turns an index into function(list[index]); an out-of-range index throws from the lookup.
 */
package com.belvalor.desktop.ui.feed

class IndexedListMapper(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = function(list[index])
}
