/*
 * Maps a numeric argument to function(list[index]), the index truncated by toInt.
 */
package com.belvalor.desktop.ui.connect

class ListItemMapperTwo(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = item(p1)

    private fun item(i: Any?): Any? = function(list[(i as Number).toInt()])
}
