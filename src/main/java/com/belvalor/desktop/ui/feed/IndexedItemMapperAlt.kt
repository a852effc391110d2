package com.belvalor.desktop.ui.feed

// Maps a list index to the transform of the item at that index.
class IndexedItemMapperAlt(
    private val transform: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index is read against items as given at construction; an index outside it throws before
     * transform runs.
     */
    fun mapItem(index: Int): Any? {
        return transform(items[index])
    }

    override fun invoke(index: Int): Any? {
        return mapItem(index)
    }
}
