package com.belvalor.desktop.ui.feed

/*
 * Applies the transform to the item at the given list index.
 */
class ListItemLambda2(private val transform: Any?.() -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    fun mapItemAt(index: Int): Any? {
        // An index outside the items list throws rather than returning null.
        return transform(items[index])
    }

    override fun invoke(p1: Int): Any? {
        return mapItemAt(p1)
    }
}
