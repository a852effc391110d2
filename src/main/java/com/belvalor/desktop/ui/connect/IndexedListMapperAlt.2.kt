/*
 * Returns, for an index, the transform applied to that list item.
 */
package com.belvalor.desktop.ui.connect

class IndexedListMapperAlt<T, R>(
    private val transform: (T) -> R,
    private val list: List<T>
) : Function1<Int, R> {
    /**
     * A bad index throws before the transform runs.
     */
    override fun invoke(index: Int): R = transform(list[index])
}
