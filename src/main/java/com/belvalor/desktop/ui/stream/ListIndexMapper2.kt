/*
 * Reads the element at an index and returns the transform's result for it.
 */
package com.belvalor.desktop.ui.stream

class ListIndexMapper2(private val transform: (Any?) -> Any?, private val items: List<Any?>) {
    fun mapIndex(index: Int): Any? = transform(items[index])
}
