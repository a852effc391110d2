package com.belvalor.desktop.ui.stream

/** Applies the transform to the list element at the given index. */
class ListIndexMapperCopy(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) {
    /**
     * Same bounds rule: index must be within items, and null elements reach transform.
     */
    fun mapIndex(index: Int): Any? = transform(items[index])
}
