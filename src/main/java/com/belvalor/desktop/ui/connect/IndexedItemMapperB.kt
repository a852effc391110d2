package com.belvalor.desktop.ui.connect

// Applies the mapper to the list item at the given index.
class IndexedItemMapperB(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index is outside the list.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
