/*
 * Turns an index into the transformed list element at that index.
 */
package com.belvalor.desktop.ui.connect

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun mapItem(index: Int): Any? {
        return transform(items[index])
    }

    override fun invoke(value: Any?): Any? {
        // toInt drops any fraction, so 2.7 reads item 2.
        val index = (value as Number).toInt()
        return mapItem(index)
    }
}
