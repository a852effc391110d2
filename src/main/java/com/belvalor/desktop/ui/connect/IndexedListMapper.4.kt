/*
 * Maps an index to the transform of the list item there.
 */
package com.belvalor.desktop.ui.connect

class IndexedListMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : Function1<Int, R> {
    /**
     * An index out of range throws from the list lookup.
     */
    override fun invoke(index: Int): R = transform(items[index])
}
