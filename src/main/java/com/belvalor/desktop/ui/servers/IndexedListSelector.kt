package com.belvalor.desktop.ui.servers

// Applies the transform to the item at the given list index.
class IndexedListSelector(private val transform: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {

    fun getItem(i: Int): Any? {
        return transform(items[i])
    }

    /**
     * Throws IndexOutOfBoundsException if the index is outside the items list.
     */
    override fun invoke(p1: Int): Any? {
        return getItem(p1)
    }
}
