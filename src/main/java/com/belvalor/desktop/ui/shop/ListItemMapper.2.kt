/*
 * Turns an index into the transformed list element at that index; an out-of-range index throws
 * from the list lookup.
 */
package com.belvalor.desktop.ui.shop

internal class ListItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
