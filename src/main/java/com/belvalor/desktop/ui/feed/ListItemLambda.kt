package com.belvalor.desktop.ui.feed

/*
 * Applies the transform to the item at the given list index.
 */
class ListItemLambda(private val transform: Any?.() -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    fun mapItemAt(it: Int): Any? {
        // Throws IndexOutOfBoundsException when the index is outside the items list.
        return transform(items[it])
    }

    override fun invoke(p1: Int): Any? {
        return mapItemAt(p1)
    }
}
