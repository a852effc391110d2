/*
 * Wraps a function so calling it with a numeric index applies it to list[index].
 */
package com.belvalor.desktop.ui.servers

class ListItemKeyMapper(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? = function(list[index])
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
