package com.belvalor.desktop.ui.servers

// Applies the transform to the item at the given list index.
class IndexedTextMapper<T>(private val transform: Function1<T, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {

    fun getItem(i: Int): Any? {
        // Unchecked cast: a wrong element type fails only inside the transform, not here.
        return transform(items[i] as T)
    }

    override fun invoke(p1: Int): Any? {
        return getItem(p1)
    }
}
