package com.belvalor.desktop.ui.shop

// Applies a per-item function to the list item at the given index.
internal class ListItemByIndex<T>(private val transform: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when n is outside the list's range.
     */
    override fun invoke(n: Int): Any? = transform(list[n])
}
