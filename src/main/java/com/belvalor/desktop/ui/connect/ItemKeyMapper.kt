/*
 * Looks up the key at a list index and passes it through the mapper.
 */
package com.belvalor.desktop.ui.connect

class ItemKeyMapper(
    private val mapper: (Any) -> Any,
    private val keys: List<Any>
) {
    fun keyAt(i: Int) = mapper(keys[i])
}
