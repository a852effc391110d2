/*
 * Turns an index into the transformed list element at that index.
 */
package com.belvalor.desktop.ui.connect

class IndexedListMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun mapItem(index: Int): Any? {
        return transform(items[index])
    }

    override fun invoke(value: Any?): Any? {
        // toInt drops any fraction, so 3.9 reads item 3.
        val index = (value as Number).toInt()
        return mapItem(index)
    }
}
