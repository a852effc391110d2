package com.belvalor.desktop.overlay

/**
 * Applies [transform] to the item at a list index.
 */
class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Throws ClassCastException for a non-number and IndexOutOfBoundsException outside the
        // list bounds.
        val i = (p1 as Number).toInt()
        return transform(items[i])
    }
}
