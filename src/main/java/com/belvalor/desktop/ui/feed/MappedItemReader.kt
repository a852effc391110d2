package com.belvalor.desktop.ui.feed

/** Maps an item index to the transform's result for the list item at that index. */
internal class MappedItemReader(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
