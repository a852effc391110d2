package com.belvalor.desktop.overlay

/**
 * Maps a list index to the transformed item at that index.
 */
class IndexedItemMapperAltCopy(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    override fun invoke(index: Any?): Any? {
        // The index must be a Number; a fractional value is truncated by toInt, so 2.7 reads item
        // 2, and an index outside the list throws.
        val i = (index as Number).toInt()
        return transform(items[i])
    }
}
