package com.belvalor.desktop.ui.auth

/**
 * Maps an item index to `mapper(items[index])`, as a lazy list expects for item keys
 * and content types.
 */
class IndexedItemMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
