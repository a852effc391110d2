package com.belvalor.desktop.profile

// Applies a per-item function to the item at the given index.
class IndexedItemMapper5<T>(
    private val mapper: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must be within items.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
