/*
 * Returns the mapper's result for the type stored at a list index.
 */
package com.belvalor.desktop.ui.connect

class ItemTypeMapper(
    private val mapper: (Any) -> Any,
    private val types: List<Any>
) {
    fun typeAt(i: Int) = mapper(types[i])
}
